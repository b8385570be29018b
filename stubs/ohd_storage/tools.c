/*
 * Part of the stand-in for the maker's native storage engine (included by ohd_storage.c): the
 * JSON tools API, list_tools and execute_tool. A tool takes a JSON object and answers one; a
 * tool that fails answers {"error": "..."}. What a tool records is an event of the store: its
 * scalar fields are channels, its nested ones the payload_json.
 * The renderers at the end are a plain stand-in for the maker's renderer: a simple SVG of the
 * spec's title and values.
 */

/* Tools over one event type. record writes an event (given its id, rewrites that one's fields);
 * list gives the live ones under key (less those of status "discarded"), with the event's ulid as id, matching the string fields of
 * its input; remove soft-deletes one, or, where closing is set, writes that event naming it. */
typedef struct { const char *list, *record, *remove, *type, *key, *id, *remove_id, *closing; } Family;
static const Family FAMILIES[] = {
    {"list_contacts", "record_contact", "remove_contact", "ohd.contact", "contacts", "fact_id"},
    {"list_automation_rules", "create_automation_rule", "delete_automation_rule", "ohd.automation_rule",
     "rules", "fact_id", "rule_id"},
    {"list_measurement_watches", "start_measurement_watch", "stop_measurement_watch", "ohd.measurement_watch",
     "watches", "watch_id", NULL, "ohd.measurement_watch_stopped"},
    {"list_active_regimens", "start_medication_regimen", "discontinue_medication_regimen",
     "medication.regimen_started", "regimens", "regimen_id", NULL, "medication.regimen_discontinued"},
    {"list_medication_packages", "record_medication_package", NULL, "medication.package", "packages", "package_id"},
    {"list_allergies", "record_allergy", "remove_allergy", "profile.allergy", "allergies", "fact_id"},
    {"list_conditions", "record_condition", "remove_condition", "profile.condition", "conditions", "fact_id"},
    {"list_attributes", "record_attribute", "remove_attribute", "profile.attribute", "attributes", "fact_id"},
    {"list_advance_directives", "record_advance_directive", "remove_advance_directive",
     "profile.advance_directive", "advance_directives", "fact_id"},
    {"list_blood_types", "record_blood_type", "remove_blood_type", "profile.blood_type", "blood_types", "fact_id"},
    {NULL, "record_prescription", NULL, "clinical.prescription", NULL, "fact_id"},
    {NULL, "record_doctor_visit", NULL, "clinical.visit", NULL, "ulid"},
};
#define FAMILY_COUNT (int)(sizeof FAMILIES / sizeof *FAMILIES)
static const char *TOOLS[] = {"query_events", "delete_event", "attach_blob", "get_case_timeline", "get_health_profile"};
#define FAIL(...) (snprintf(msg, 256, __VA_ARGS__), msg)

/* Adds the event's channels to o, each under its path. */
static void add_channels(Storage *h, int64_t id, cJSON *o) {
    sqlite3_stmt *s = prep(h, "SELECT path, kind, value FROM channel_values WHERE event_id = ?1 ORDER BY rowid");
    sqlite3_bind_int64(s, 1, id);
    while (sqlite3_step(s) == SQLITE_ROW) cJSON_AddItemToObject(o, (const char *)sqlite3_column_text(s, 0), json_value(s));
    sqlite3_finalize(s);
}

/* {ulid, event_type, ts_ms, channels} of a row (id, ulid, timestamp_ms, event_type). */
static cJSON *event_json(Storage *h, sqlite3_stmt *s) {
    cJSON *e = cJSON_CreateObject();
    cJSON_AddStringToObject(e, "ulid", (const char *)sqlite3_column_text(s, 1));
    cJSON_AddStringToObject(e, "event_type", (const char *)sqlite3_column_text(s, 3));
    cJSON_AddNumberToObject(e, "ts_ms", sqlite3_column_int64(s, 2));
    add_channels(h, sqlite3_column_int64(s, 0), cJSON_AddObjectToObject(e, "channels"));
    return e;
}
static cJSON *events_json(Storage *h, sqlite3_stmt *s) {
    cJSON *a = cJSON_CreateArray();
    while (sqlite3_step(s) == SQLITE_ROW) cJSON_AddItemToArray(a, event_json(h, s));
    sqlite3_finalize(s);
    return a;
}

/* The row id of the live event ulid of type, or 0. */
static int64_t find_event(Storage *h, const char *type, const char *ulid) {
    sqlite3_stmt *s = prep(h, "SELECT id FROM events WHERE ulid = ?1 AND event_type = ?2 AND deleted_at_ms IS NULL");
    sqlite3_bind_text(s, 1, ulid, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 2, type, -1, SQLITE_STATIC);
    int64_t id = sqlite3_step(s) == SQLITE_ROW ? sqlite3_column_int64(s, 0) : 0;
    sqlite3_finalize(s);
    return id;
}

/* Writes the fields of in (less skip) to the event id in place of what it held. */
static int write_fields(Storage *h, int64_t id, cJSON *in, const char *skip) {
    cJSON *payload = cJSON_CreateObject(), *f;
    sqlite3_stmt *del = prep(h, "DELETE FROM channel_values WHERE event_id = ?1");
    sqlite3_stmt *ins = prep(h, "INSERT INTO channel_values VALUES(?1, ?2, ?3, ?4)");
    sqlite3_bind_int64(del, 1, id);
    int rc = sqlite3_step(del);
    cJSON_ArrayForEach(f, in) {
        if ((skip && !strcmp(f->string, skip)) || cJSON_IsNull(f) || rc != SQLITE_DONE) continue;
        if (cJSON_IsArray(f) || cJSON_IsObject(f)) {
            cJSON_AddItemReferenceToObject(payload, f->string, f);
            continue;
        }
        int integral = cJSON_IsNumber(f) && f->valuedouble == (double)(int64_t)f->valuedouble;
        sqlite3_reset(ins);
        sqlite3_bind_int64(ins, 1, id);
        sqlite3_bind_text(ins, 2, f->string, -1, SQLITE_STATIC);
        sqlite3_bind_int(ins, 3, cJSON_IsString(f) ? 3 : cJSON_IsBool(f) ? 2 : integral ? 1 : 0);
        if (cJSON_IsString(f)) sqlite3_bind_text(ins, 4, f->valuestring, -1, SQLITE_STATIC);
        else if (cJSON_IsBool(f) || integral) sqlite3_bind_int64(ins, 4, cJSON_IsTrue(f) ? 1 : (int64_t)f->valuedouble);
        else sqlite3_bind_double(ins, 4, f->valuedouble);
        rc = sqlite3_step(ins);
    }
    char *json = payload->child ? cJSON_PrintUnformatted(payload) : NULL;
    sqlite3_finalize(del);
    sqlite3_finalize(ins);
    sqlite3_stmt *up = prep(h, "UPDATE events SET payload_json = ?2 WHERE id = ?1");
    sqlite3_bind_int64(up, 1, id);
    sqlite3_bind_text(up, 2, json, -1, SQLITE_STATIC);
    if (rc == SQLITE_DONE) rc = sqlite3_step(up);
    sqlite3_finalize(up);
    free(json);
    cJSON_Delete(payload);
    return rc == SQLITE_DONE;
}

/* A new top-level event of type, now, holding the fields of in (less skip). */
static int new_event(Storage *h, const char *type, cJSON *in, const char *skip, char ulid[27]) {
    new_ulid(ulid);
    sqlite3_stmt *s = prep(h, "INSERT INTO events(ulid, timestamp_ms, event_type, top_level) VALUES(?1, ?2, ?3, 1)");
    sqlite3_bind_text(s, 1, ulid, -1, SQLITE_STATIC);
    sqlite3_bind_int64(s, 2, now_ms());
    sqlite3_bind_text(s, 3, type, -1, SQLITE_STATIC);
    int ok = sqlite3_step(s) == SQLITE_DONE && write_fields(h, sqlite3_last_insert_rowid(h->db), in, skip);
    sqlite3_finalize(s);
    return ok;
}

/* The family's live entries as objects: payload fields, channels and the id. */
static cJSON *family_items(Storage *h, const Family *f, cJSON *match) {
    sqlite3_stmt *s = prep(h, "SELECT id, ulid, payload_json FROM events e WHERE event_type = ?1"
        " AND deleted_at_ms IS NULL AND superseded_by IS NULL AND NOT EXISTS (SELECT 1 FROM events c"
        " JOIN channel_values v ON v.event_id = c.id WHERE c.event_type = ?2 AND c.deleted_at_ms IS NULL"
        " AND v.path = ?3 AND v.value = e.ulid) ORDER BY timestamp_ms, id");
    sqlite3_bind_text(s, 1, f->type, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 2, f->closing, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 3, f->id, -1, SQLITE_STATIC);
    cJSON *a = cJSON_CreateArray(), *m;
    while (sqlite3_step(s) == SQLITE_ROW) {
        cJSON *o = cJSON_Parse((const char *)sqlite3_column_text(s, 2));
        if (!o) o = cJSON_CreateObject();
        add_channels(h, sqlite3_column_int64(s, 0), o);
        cJSON_AddStringToObject(o, f->id, (const char *)sqlite3_column_text(s, 1));
        /* A discarded entry (a package thrown away) is no longer listed. */
        const char *status = cJSON_GetStringValue(cJSON_GetObjectItem(o, "status"));
        int keep = !status || strcmp(status, "discarded");
        cJSON_ArrayForEach(m, match) if (cJSON_IsString(m)) {
            const char *v = cJSON_GetStringValue(cJSON_GetObjectItem(o, m->string));
            keep &= v && !strcmp(v, m->valuestring);
        }
        if (keep) cJSON_AddItemToArray(a, o);
        else cJSON_Delete(o);
    }
    sqlite3_finalize(s);
    return a;
}

static const char *family_tool(Storage *h, const Family *f, const char *name, cJSON *in, cJSON *out, char *msg) {
    char ulid[27];
    if (f->list && !strcmp(name, f->list)) {
        cJSON_AddItemToObject(out, f->key, family_items(h, f, in));
        return NULL;
    }
    int record = !strcmp(name, f->record);
    const char *key = record || !f->remove_id ? f->id : f->remove_id;
    const char *id = cJSON_GetStringValue(cJSON_GetObjectItem(in, key));
    int64_t row = id ? find_event(h, f->type, id) : 0;
    if (id && !row) return FAIL("no %s %s", f->type, id);
    if (!record && !id) return FAIL("%s is required", key);
    int ok;
    if (record) ok = row ? write_fields(h, row, in, f->id) : new_event(h, f->type, in, f->id, ulid);
    else if (f->closing) {
        cJSON *closing = cJSON_CreateObject();
        cJSON_AddStringToObject(closing, f->id, id);
        ok = new_event(h, f->closing, closing, NULL, ulid);
        cJSON_Delete(closing);
    } else {
        sqlite3_stmt *s = prep(h, "UPDATE events SET deleted_at_ms = ?2 WHERE id = ?1");
        sqlite3_bind_int64(s, 1, row);
        sqlite3_bind_int64(s, 2, now_ms());
        ok = sqlite3_step(s) == SQLITE_DONE;
        sqlite3_finalize(s);
    }
    if (!ok) return FAIL("%s", sqlite3_errmsg(h->db));
    cJSON_AddStringToObject(out, f->id, id ? id : ulid);
    return NULL;
}

static int64_t opt_int(cJSON *in, const char *key, int64_t otherwise) {
    cJSON *v = cJSON_GetObjectItem(in, key);
    return cJSON_IsNumber(v) ? (int64_t)v->valuedouble : otherwise;
}

/* query_events: {event_type?, event_type_prefix?, visibility? ("all"; else top-level only),
 * limit?}, newest first. */
static void query_tool(Storage *h, cJSON *in, cJSON *out) {
    sqlite3_stmt *s = prep(h, "SELECT id, ulid, timestamp_ms, event_type FROM events WHERE deleted_at_ms IS NULL"
        " AND superseded_by IS NULL AND (?1 IS NULL OR event_type = ?1) AND (?2 IS NULL OR"
        " substr(event_type, 1, length(?2)) = ?2) AND (?3 OR top_level = 1) ORDER BY timestamp_ms DESC, id DESC LIMIT ?4");
    sqlite3_bind_text(s, 1, cJSON_GetStringValue(cJSON_GetObjectItem(in, "event_type")), -1, SQLITE_TRANSIENT);
    sqlite3_bind_text(s, 2, cJSON_GetStringValue(cJSON_GetObjectItem(in, "event_type_prefix")), -1, SQLITE_TRANSIENT);
    const char *vis = cJSON_GetStringValue(cJSON_GetObjectItem(in, "visibility"));
    sqlite3_bind_int(s, 3, vis && !strcmp(vis, "all"));
    sqlite3_bind_int64(s, 4, opt_int(in, "limit", -1));
    cJSON_AddItemToObject(out, "events", events_json(h, s));
}

/* get_case_timeline: {case_ulid, recency_window_ms?, max_events?}; the events that name the case
 * in a case_id or case_ulid channel, oldest first. */
static const char *timeline_tool(Storage *h, cJSON *in, cJSON *out, char *msg) {
    const char *c = cJSON_GetStringValue(cJSON_GetObjectItem(in, "case_ulid"));
    if (!c) return FAIL("case_ulid is required");
    sqlite3_stmt *s = prep(h, "SELECT id, ulid, timestamp_ms, event_type FROM events e WHERE deleted_at_ms IS NULL"
        " AND superseded_by IS NULL AND timestamp_ms >= ?2 AND EXISTS (SELECT 1 FROM channel_values WHERE"
        " event_id = e.id AND path IN ('case_id', 'case_ulid') AND value = ?1) ORDER BY timestamp_ms, id LIMIT ?3");
    sqlite3_bind_text(s, 1, c, -1, SQLITE_STATIC);
    sqlite3_bind_int64(s, 2, now_ms() - opt_int(in, "recency_window_ms", now_ms()));
    sqlite3_bind_int64(s, 3, opt_int(in, "max_events", -1));
    cJSON_AddStringToObject(out, "case_ulid", c);
    cJSON_AddItemToObject(out, "events", events_json(h, s));
    return NULL;
}

static cJSON *items_of(Storage *h, const char *key) {
    for (int i = 0; i < FAMILY_COUNT; i++)
        if (FAMILIES[i].key && !strcmp(FAMILIES[i].key, key)) return family_items(h, &FAMILIES[i], NULL);
    return NULL;
}

/* get_health_profile: blood_type (the latest, or null), allergies, conditions, medications (the
 * active regimens) and advance_directives. */
static void profile_tool(Storage *h, cJSON *out) {
    cJSON *types = items_of(h, "blood_types");
    int n = cJSON_GetArraySize(types);
    cJSON_AddItemToObject(out, "blood_type", n ? cJSON_DetachItemFromArray(types, n - 1) : cJSON_CreateNull());
    cJSON_AddItemToObject(out, "allergies", items_of(h, "allergies"));
    cJSON_AddItemToObject(out, "conditions", items_of(h, "conditions"));
    cJSON_AddItemToObject(out, "medications", items_of(h, "regimens"));
    cJSON_AddItemToObject(out, "advance_directives", items_of(h, "advance_directives"));
    cJSON_Delete(types);
}

/* attach_blob: {attach_to_ulid, filename, mime_type, data_b64} -> {ulid, sha256, byte_size, filename}. */
static const char *attach_tool(Storage *h, cJSON *in, cJSON *out, char *msg) {
    const char *event = cJSON_GetStringValue(cJSON_GetObjectItem(in, "attach_to_ulid"));
    const char *b64 = cJSON_GetStringValue(cJSON_GetObjectItem(in, "data_b64"));
    const char *filename = cJSON_GetStringValue(cJSON_GetObjectItem(in, "filename"));
    if (!event || !b64) return FAIL("attach_to_ulid and data_b64 are required");
    size_t n = strlen(b64);
    uint8_t *data = malloc(n / 4 * 3 + 1);
    int len = EVP_DecodeBlock(data, (const unsigned char *)b64, n);
    for (size_t i = n; len > 0 && i > 0 && b64[i - 1] == '='; i--) len--;
    char ulid[27], sha[65];
    int rc = len < 0 || n % 4 ? -2 : add_blob(h, event, filename,
        cJSON_GetStringValue(cJSON_GetObjectItem(in, "mime_type")), data, len, ulid, sha);
    free(data);
    if (rc == -2) return FAIL("data_b64 is not base64");
    if (rc < 0) return FAIL("%s", sqlite3_errmsg(h->db));
    if (!rc) return FAIL("no event %s", event);
    cJSON_AddStringToObject(out, "ulid", ulid);
    cJSON_AddStringToObject(out, "sha256", sha);
    cJSON_AddNumberToObject(out, "byte_size", len);
    if (filename) cJSON_AddStringToObject(out, "filename", filename);
    return NULL;
}

static const char *run_tool(Storage *h, const char *name, cJSON *in, cJSON *out, char *msg) {
    if (!cJSON_IsObject(in)) return FAIL("the input of %s is not a JSON object", name);
    if (!strcmp(name, "query_events")) return query_tool(h, in, out), NULL;
    if (!strcmp(name, "get_health_profile")) return profile_tool(h, out), NULL;
    if (!strcmp(name, "get_case_timeline")) return timeline_tool(h, in, out, msg);
    if (!strcmp(name, "attach_blob")) return attach_tool(h, in, out, msg);
    if (!strcmp(name, "delete_event")) {
        const char *ulid = cJSON_GetStringValue(cJSON_GetObjectItem(in, "ulid"));
        sqlite3_stmt *s = prep(h, "UPDATE events SET deleted_at_ms = ?2 WHERE ulid = ?1 AND deleted_at_ms IS NULL");
        sqlite3_bind_text(s, 1, ulid, -1, SQLITE_STATIC);
        sqlite3_bind_int64(s, 2, now_ms());
        int rc = sqlite3_step(s);
        sqlite3_finalize(s);
        if (rc != SQLITE_DONE) return FAIL("%s", sqlite3_errmsg(h->db));
        if (!sqlite3_changes(h->db)) return FAIL("no event %s", ulid ? ulid : "(no ulid given)");
        cJSON_AddStringToObject(out, "deleted", ulid);
        return NULL;
    }
    char case_ulid[27];
    int visit = !strcmp(name, "record_doctor_visit");
    /* A visit without a case opens one. */
    if (visit && !cJSON_GetStringValue(cJSON_GetObjectItem(in, "case_ulid"))) {
        const char *type = cJSON_GetStringValue(cJSON_GetObjectItem(in, "case_type"));
        if (!create_case(h, type ? type : "visit", cJSON_GetStringValue(cJSON_GetObjectItem(in, "practitioner_name")),
                         now_ms(), case_ulid))
            return FAIL("%s", sqlite3_errmsg(h->db));
        cJSON_AddStringToObject(in, "case_ulid", case_ulid);
    }
    for (int i = 0; i < FAMILY_COUNT; i++) {
        const Family *f = &FAMILIES[i];
        if ((!f->list || strcmp(name, f->list)) && strcmp(name, f->record) && (!f->remove || strcmp(name, f->remove)))
            continue;
        const char *err = family_tool(h, f, name, in, out, msg);
        if (visit && !err) cJSON_AddStringToObject(out, "case_ulid", cJSON_GetStringValue(cJSON_GetObjectItem(in, "case_ulid")));
        return err;
    }
    return FAIL("unknown tool: %s", name);
}

static void add_tool(cJSON *tools, const char *name) {
    cJSON *t = cJSON_CreateObject();
    if (!name) return cJSON_Delete(t);
    cJSON_AddStringToObject(t, "name", name);
    cJSON_AddItemToArray(tools, t);
}

/* {"tools": [{"name": ...}, ...]} */
RustBuffer METHOD(list_tools)(void *p, RustCallStatus *st) {
    cJSON *doc = cJSON_CreateObject(), *tools = cJSON_AddArrayToObject(doc, "tools");
    for (int i = 0; i < (int)(sizeof TOOLS / sizeof *TOOLS); i++) add_tool(tools, TOOLS[i]);
    for (int i = 0; i < FAMILY_COUNT; i++)
        add_tool(tools, FAMILIES[i].list), add_tool(tools, FAMILIES[i].record), add_tool(tools, FAMILIES[i].remove);
    char *json = cJSON_PrintUnformatted(doc);
    RustBuffer out = ret_str(json);
    free(json);
    cJSON_Delete(doc);
    release(p);
    return out;
}

/* Runs one tool in a transaction; a failed tool leaves the store as it was. */
RustBuffer METHOD(execute_tool)(void *p, RustBuffer name_buf, RustBuffer input_buf, RustCallStatus *st) {
    Storage *h = enter(p);
    char *name = arg_str(name_buf), *text = arg_str(input_buf), msg[256];
    cJSON *in = cJSON_Parse(text), *out = cJSON_CreateObject();
    exec(h, "BEGIN");
    const char *err = run_tool(h, name, in, out, msg);
    exec(h, err ? "ROLLBACK" : "COMMIT");
    if (err) {
        cJSON_Delete(out);
        out = cJSON_CreateObject();
        cJSON_AddStringToObject(out, "error", err);
    }
    char *json = cJSON_PrintUnformatted(out);
    RustBuffer r = ret_str(json);
    free(json), free(name), free(text);
    cJSON_Delete(in);
    cJSON_Delete(out);
    leave(h);
    return r;
}

/* ---- renderers -------------------------------------------------------------------------- */

/* The first item named key anywhere in o. */
static cJSON *find_item(cJSON *o, const char *key) {
    cJSON *r = cJSON_IsObject(o) ? cJSON_GetObjectItem(o, key) : NULL, *c;
    cJSON_ArrayForEach(c, o) if (!r) r = find_item(c, key);
    return r;
}

static void w_fmt(Wr *w, const char *fmt, ...) {
    char b[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(b, sizeof b, fmt, ap);
    w_raw(w, b, n < (int)sizeof b ? n : (int)sizeof b - 1);
    va_end(ap);
}

/* A 320x160 SVG: the spec's title and a line through its values (numbers, or objects with a
 * value), or through the value channel of the latest 50 events of its event_type. */
static RustBuffer render(void *p, const char *spec_text, int dark, RustCallStatus *st) {
    Storage *h = enter(p);
    cJSON *spec = cJSON_Parse(spec_text), *v, *vals = find_item(spec, "values"), *list = cJSON_IsArray(vals) ? vals : NULL;
    const char *type = cJSON_GetStringValue(find_item(spec, "event_type"));
    const char *title = cJSON_GetStringValue(find_item(spec, "title"));
    double y[50], lo = 0, hi = 0;
    int n = 0;
    cJSON_ArrayForEach(v, list) {
        cJSON *x = cJSON_IsObject(v) ? cJSON_GetObjectItem(v, "value") : v;
        if (cJSON_IsNumber(x) && n < 50) y[n++] = x->valuedouble;
    }
    sqlite3_stmt *s = prep(h, "SELECT c.value FROM events e JOIN channel_values c ON c.event_id = e.id"
        " WHERE e.event_type = ?1 AND e.deleted_at_ms IS NULL AND c.path = 'value' AND c.kind IN (0, 1)"
        " ORDER BY e.timestamp_ms DESC, e.id DESC LIMIT 50");
    sqlite3_bind_text(s, 1, type, -1, SQLITE_STATIC);
    while (!vals && type && sqlite3_step(s) == SQLITE_ROW) {
        memmove(y + 1, y, n++ * sizeof *y);
        y[0] = sqlite3_column_double(s, 0);
    }
    sqlite3_finalize(s);
    for (int i = 0; i < n; i++) lo = i && lo < y[i] ? lo : y[i], hi = i && hi > y[i] ? hi : y[i];
    Wr w = {0};
    if (!cJSON_IsObject(spec)) fail(st, INVALID_ARGUMENT, "the spec is not a JSON object");
    else {
        const char *ink = dark ? "#E8EAED" : "#1F2328";
        w_fmt(&w, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"320\" height=\"160\" viewBox=\"0 0 320 160\">"
              "<rect width=\"320\" height=\"160\" fill=\"%s\"/><text x=\"12\" y=\"24\" font-family=\"sans-serif\""
              " font-size=\"14\" fill=\"%s\">", dark ? "#16181D" : "#FFFFFF", ink);
        for (const char *c = title ? title : type ? type : ""; *c; c++)
            w_fmt(&w, *c == '<' ? "&lt;" : *c == '>' ? "&gt;" : *c == '&' ? "&amp;" : "%c", *c);
        w_fmt(&w, "</text>");
        if (n) w_fmt(&w, "<text x=\"308\" y=\"24\" text-anchor=\"end\" font-family=\"sans-serif\" font-size=\"14\""
                     " fill=\"%s\">%g</text><polyline fill=\"none\" stroke=\"#E5484D\" stroke-width=\"2\" points=\"", ink, y[n - 1]);
        for (int i = 0; i < n; i++)
            w_fmt(&w, "%s%.1f,%.1f", i ? " " : "", 12 + (n > 1 ? 296.0 * i / (n - 1) : 148),
                  148 - (hi > lo ? 108 * (y[i] - lo) / (hi - lo) : 54));
        w_fmt(&w, n ? "\"/></svg>" : "</svg>");
    }
    cJSON_Delete(spec);
    leave(h);
    return w_done(&w);
}

RustBuffer METHOD(render_widget_json)(void *p, RustBuffer spec, int8_t dark, RustCallStatus *st) {
    char *text = arg_str(spec);
    RustBuffer out = render(p, text, dark, st);
    free(text);
    return out;
}
RustBuffer METHOD(render_chart_json)(void *p, RustBuffer spec, int8_t dark, RustCallStatus *st) {
    return METHOD(render_widget_json)(p, spec, dark, st);
}
RustBuffer METHOD(render_heart_rate_showcase)(void *p, int8_t dark, RustCallStatus *st) {
    return render(p, "{\"title\":\"Heart rate\",\"event_type\":\"heart.rate\"}", dark, st);
}
