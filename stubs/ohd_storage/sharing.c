/*
 * Part of the stand-in for the maker's native storage engine (ohd_storage.c includes it at its
 * end): grants with their rules and bearer tokens, events written under a grant that wait for
 * approval, care cases, and the audit log, over the same SQLCipher store.
 */

static const char *SHARING_SCHEMA =
    "CREATE TABLE IF NOT EXISTS cases(ulid TEXT PRIMARY KEY, case_type TEXT NOT NULL, label TEXT,"
    " started_at_ms INTEGER NOT NULL, ended_at_ms INTEGER);"
    "CREATE TABLE IF NOT EXISTS grants(ulid TEXT PRIMARY KEY, grantee_label TEXT NOT NULL,"
    " grantee_kind TEXT NOT NULL, purpose TEXT, approval_mode TEXT NOT NULL, default_action TEXT NOT NULL,"
    " expires_at_ms INTEGER, created_at_ms INTEGER NOT NULL, case_ulid TEXT REFERENCES cases(ulid),"
    " revoked_at_ms INTEGER, revoke_reason TEXT, suspended_at_ms INTEGER);"
    /* kind: read, write, auto (name an event type), sensitivity (name a class; effect),
     * channel (name an event type; path, effect) */
    "CREATE TABLE IF NOT EXISTS grant_rules(grant_ulid TEXT NOT NULL REFERENCES grants(ulid),"
    " kind TEXT NOT NULL, name TEXT NOT NULL, path TEXT, effect TEXT);"
    /* input: the EventInputDto as submitted; status: pending, approved or rejected */
    "CREATE TABLE IF NOT EXISTS pending(ulid TEXT PRIMARY KEY, grant_ulid TEXT NOT NULL"
    " REFERENCES grants(ulid), submitted_at_ms INTEGER NOT NULL, input BLOB NOT NULL,"
    " status TEXT NOT NULL DEFAULT 'pending', reason TEXT, decided_at_ms INTEGER, event_ulid TEXT);"
    "CREATE TABLE IF NOT EXISTS audit(id INTEGER PRIMARY KEY, ts_ms INTEGER NOT NULL,"
    " actor_type TEXT NOT NULL, grant_ulid TEXT, op_kind TEXT NOT NULL, channel TEXT);";

/* Every call into this library is the owner's, so the actor is "self"; grant names the grant
 * that the operation concerns, channel the event type written. */
static void audit(Storage *h, const char *grant, const char *op, const char *channel) {
    sqlite3_stmt *s = prep(h, "INSERT INTO audit(ts_ms, actor_type, grant_ulid, op_kind, channel)"
                              " VALUES(?1, 'self', ?2, ?3, ?4)");
    sqlite3_bind_int64(s, 1, now_ms());
    sqlite3_bind_text(s, 2, grant, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 3, op, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 4, channel, -1, SQLITE_STATIC);
    sqlite3_step(s);
    sqlite3_finalize(s);
}

/* Steps a statement that returns no rows; the first failure of a call goes into st. */
static int done(Storage *h, sqlite3_stmt *s, RustCallStatus *st) {
    int ok = sqlite3_step(s) == SQLITE_DONE;
    if (!ok && !st->code) fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    sqlite3_reset(s);
    return ok;
}

/* Steps an UPDATE of the row named id (?1); no row changed is NotFound. Audited as op. */
static void update_one(Storage *h, sqlite3_stmt *s, const char *id, const char *grant, const char *op,
                       RustCallStatus *st) {
    sqlite3_bind_text(s, 1, id, -1, SQLITE_STATIC);
    if (done(h, s, st) && !sqlite3_changes(h->db)) fail(st, NOT_FOUND, "%s: no such open entry %s", op, id);
    if (!st->code) audit(h, grant, op, NULL);
    sqlite3_finalize(s);
}

/* ---- grants ----------------------------------------------------------------------------- */

/* GrantDto's columns; no input sets aggregation-only, note stripping or access notices. */
#define GRANT_COLS "SELECT ulid, grantee_label, grantee_kind, purpose, created_at_ms, expires_at_ms," \
    " revoked_at_ms, suspended_at_ms, default_action, approval_mode, 0, 0, 0 FROM grants"

/* GrantDto's rule lists in field order: event types, channels, sensitivity classes, auto-approve. */
static void w_rules(Storage *h, Wr *w, sqlite3_stmt *grant) {
    static const char *RULES[][2] = {
        {"SELECT name, MAX(kind = 'read'), MAX(kind = 'write') FROM grant_rules WHERE grant_ulid = ?1"
         " AND kind IN ('read', 'write') GROUP BY name ORDER BY MIN(rowid)", "sbb"},
        {"SELECT name, path, effect FROM grant_rules WHERE grant_ulid = ?1 AND kind = 'channel' ORDER BY rowid", "sss"},
        {"SELECT name, effect FROM grant_rules WHERE grant_ulid = ?1 AND kind = 'sensitivity' ORDER BY rowid", "ss"},
        {"SELECT name FROM grant_rules WHERE grant_ulid = ?1 AND kind = 'auto' ORDER BY rowid", "s"}};
    for (int i = 0; i < 4; i++) {
        sqlite3_stmt *s = prep(h, RULES[i][0]);
        sqlite3_bind_text(s, 1, (const char *)sqlite3_column_text(grant, 0), -1, SQLITE_TRANSIENT);
        w_rows(h, w, s, RULES[i][1], NULL);
        sqlite3_finalize(s);
    }
}

/* Newest first; expired means expiresAtMs has passed. */
RustBuffer METHOD(list_grants)(void *p, RustBuffer filter, RustCallStatus *st) {
    Storage *h = enter(p);
    sqlite3_stmt *s = prep(h, GRANT_COLS " WHERE (?1 OR revoked_at_ms IS NULL)"
        " AND (?2 OR expires_at_ms IS NULL OR expires_at_ms > ?5) AND (?3 IS NULL OR grantee_kind = ?3)"
        " ORDER BY created_at_ms DESC, rowid DESC LIMIT COALESCE(?4, -1)");
    Rd r = rd(filter);
    r_bind(&r, s, 1, "bbSL");
    sqlite3_bind_int64(s, 5, now_ms());
    free(filter.data);
    return listing(h, s, "sssSlLLLssbbb", w_rules, st);
}

/* Reads a CreateGrantInputDto and stores the grant (tied to case_ulid if set), its rules and a
 * bearer token in one transaction; writes the GrantTokenDto to out. */
static void new_grant(Storage *h, Rd *r, const char *case_ulid, const char *op, Wr *out, RustCallStatus *st) {
    static const char *KINDS[] = {"read", "write", "auto", "sensitivity"};
    char ulid[27], token[70] = "ohdg_";
    new_ulid(ulid);
    random_hex(32, token + 5);
    exec(h, "BEGIN");
    sqlite3_stmt *s = prep(h, "INSERT INTO grants(grantee_label, grantee_kind, purpose, approval_mode,"
        " default_action, expires_at_ms, ulid, created_at_ms, case_ulid) VALUES(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9)");
    r_bind(r, s, 1, "ssSssL");
    sqlite3_bind_text(s, 7, ulid, -1, SQLITE_STATIC);
    sqlite3_bind_int64(s, 8, now_ms());
    sqlite3_bind_text(s, 9, case_ulid, -1, SQLITE_STATIC);
    done(h, s, st);
    sqlite3_finalize(s);
    s = prep(h, "INSERT INTO grant_rules(grant_ulid, kind, name, effect) VALUES(?1, ?2, ?3, ?4)");
    sqlite3_bind_text(s, 1, ulid, -1, SQLITE_STATIC);
    for (int k = 0, n; k < 4; k++) {
        char **names = r_strs(r, &n);
        sqlite3_bind_text(s, 2, KINDS[k], -1, SQLITE_STATIC);
        sqlite3_bind_text(s, 4, k == 3 ? "deny" : NULL, -1, SQLITE_STATIC);
        for (int i = 0; i < n; i++) sqlite3_bind_text(s, 3, names[i], -1, SQLITE_STATIC), done(h, s, st);
        free_strs(names);
    }
    sqlite3_finalize(s);
    r_be(r, 1); /* strictForEmergency: this store holds every grant to exactly its rules */
    s = prep(h, "INSERT INTO tokens VALUES(?1, 'grant', ?2, ?3)");
    sqlite3_bind_text(s, 1, token, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 2, ulid, -1, SQLITE_STATIC);
    sqlite3_bind_int64(s, 3, now_ms());
    done(h, s, st);
    sqlite3_finalize(s);
    if (!st->code && (r->bad || r->p != r->end)) fail(st, INVALID_ARGUMENT, "malformed grant input");
    if (!st->code) audit(h, ulid, op, NULL), w_str(out, ulid), w_str(out, token);
    exec(h, st->code ? "ROLLBACK" : "COMMIT");
}

RustBuffer METHOD(create_grant)(void *p, RustBuffer in, RustCallStatus *st) {
    Storage *h = enter(p);
    Rd r = rd(in);
    Wr w = {0};
    new_grant(h, &r, NULL, "grant_create", &w, st);
    free(in.data);
    leave(h);
    return w_done(&w);
}

/* A revoked grant stays listed (includeRevoked) and can no longer change. */
void METHOD(revoke_grant)(void *p, RustBuffer grant_buf, RustBuffer reason_buf, RustCallStatus *st) {
    Storage *h = enter(p);
    char *grant = arg_str(grant_buf);
    sqlite3_stmt *s = prep(h, "UPDATE grants SET revoke_reason = ?2, revoked_at_ms = ?3"
                              " WHERE ulid = ?1 AND revoked_at_ms IS NULL");
    Rd r = rd(reason_buf);
    r_bind(&r, s, 2, "S");
    sqlite3_bind_int64(s, 3, now_ms());
    update_one(h, s, grant, grant, "grant_revoke", st);
    free(grant);
    free(reason_buf.data);
    leave(h);
}

/* A null label or expiry leaves that field as it is. */
void METHOD(update_grant)(void *p, RustBuffer grant_buf, RustBuffer update, RustCallStatus *st) {
    Storage *h = enter(p);
    char *grant = arg_str(grant_buf);
    sqlite3_stmt *s = prep(h, "UPDATE grants SET grantee_label = COALESCE(?2, grantee_label),"
                              " expires_at_ms = COALESCE(?3, expires_at_ms) WHERE ulid = ?1 AND revoked_at_ms IS NULL");
    Rd r = rd(update);
    r_bind(&r, s, 2, "SL");
    update_one(h, s, grant, grant, "grant_update", st);
    free(grant);
    free(update.data);
    leave(h);
}

void METHOD(set_grant_suspended)(void *p, RustBuffer grant_buf, int8_t suspended, RustCallStatus *st) {
    Storage *h = enter(p);
    char *grant = arg_str(grant_buf);
    sqlite3_stmt *s = prep(h, "UPDATE grants SET suspended_at_ms = CASE WHEN ?2 THEN COALESCE(suspended_at_ms, ?3) END"
                              " WHERE ulid = ?1 AND revoked_at_ms IS NULL");
    sqlite3_bind_int(s, 2, suspended != 0);
    sqlite3_bind_int64(s, 3, now_ms());
    update_one(h, s, grant, grant, suspended ? "grant_suspend" : "grant_resume", st);
    free(grant);
    leave(h);
}

/* ---- pending writes --------------------------------------------------------------------- */

/* Skips values per spec (as w_cols; c: a sequence of ChannelValueDto). */
static void r_skip(Rd *r, const char *spec) {
    for (; *spec; spec++) {
        char t = *spec;
        if (t >= 'A' && t <= 'Z') {
            if (!r_i8(r)) continue;
            t += 'a' - 'A';
        }
        if (t == 's') r->p += r_count(r);
        else if (t == 'c') for (int n = r_count(r); n-- > 0 && !r->bad;) r_skip(r, "sDLBSI");
        else r_be(r, t == 'b' ? 1 : t == 'i' ? 4 : 8);
    }
}

/* The EventDto of a pending row (ulid, grant, submitted, input): its EventInputDto's fields
 * under the pending ULID, not deleted, top-level unless the input said otherwise. */
static void w_pending_event(Storage *h, Wr *w, sqlite3_stmt *s) {
    Rd r = {sqlite3_column_blob(s, 3), NULL, 0};
    const uint8_t *at[8];
    r.end = r.p + sqlite3_column_bytes(s, 3);
    at[0] = r.p, r_skip(&r, "lL"), at[1] = r.p, r_skip(&r, "IS");      /* time, duration; zone */
    at[2] = r.p, r_skip(&r, "sc"), at[3] = r.p, r_skip(&r, "SSS");     /* type, channels; device, app */
    at[4] = r.p, r_skip(&r, "S"), at[5] = r.p, r_skip(&r, "S");        /* source; source id */
    at[6] = r.p, r_skip(&r, "S"), at[7] = r.p;                         /* notes */
    int top = r_i8(&r) ? r_i8(&r) : 1;
    const uint8_t *rest = r.p;                                         /* payload, correlation id */
    r_skip(&r, "SS");
    w_cols(w, s, 0, "s");
    w_raw(w, at[0], at[1] - at[0]);
    w_raw(w, at[2], at[3] - at[2]);
    w_raw(w, at[6], at[7] - at[6]);
    w_raw(w, at[4], at[5] - at[4]);
    w_i8(w, 0);
    w_i8(w, top);
    w_raw(w, rest, r.p - rest);
}

/* Oldest first. */
RustBuffer METHOD(list_pending)(void *p, RustCallStatus *st) {
    Storage *h = enter(p);
    return listing(h, prep(h, "SELECT ulid, grant_ulid, submitted_at_ms, input FROM pending"
                              " WHERE status = 'pending' ORDER BY submitted_at_ms, rowid"), "ssl", w_pending_event, st);
}

/* Commits the pending event as put_event writes one; trust adds its event type to the grant's
 * auto-approve list. A refused event stays pending. */
void METHOD(approve_pending)(void *p, RustBuffer pending_buf, int8_t trust, RustCallStatus *st) {
    Storage *h = enter(p);
    char *ulid = arg_str(pending_buf), *grant = NULL;
    sqlite3_stmt *s = prep(h, "SELECT grant_ulid, input FROM pending WHERE ulid = ?1 AND status = 'pending'");
    sqlite3_bind_text(s, 1, ulid, -1, SQLITE_STATIC);
    Wr in = {0};
    if (sqlite3_step(s) == SQLITE_ROW) {
        grant = strdup((const char *)sqlite3_column_text(s, 0));
        w_raw(&in, sqlite3_column_blob(s, 1), sqlite3_column_bytes(s, 1));
    }
    sqlite3_finalize(s);
    if (!grant) fail(st, NOT_FOUND, "no pending event %s", ulid);
    else {
        Rd r = {in.d, in.d + in.len, 0};
        Outcome o = {0};
        sqlite3_stmt *ins = prep(h, INSERT_EVENT), *ins_ch = prep(h, INSERT_CHANNEL);
        exec(h, "BEGIN");
        put_one(h, ins, ins_ch, &r, &o);
        if (!o.ok) fail(st, INVALID_ARGUMENT, "%s: %s", o.code, o.msg);
        s = prep(h, "UPDATE pending SET status = 'approved', decided_at_ms = ?2, event_ulid = ?3 WHERE ulid = ?1");
        sqlite3_bind_int64(s, 2, now_ms());
        sqlite3_bind_text(s, 3, o.ulid, -1, SQLITE_STATIC);
        update_one(h, s, ulid, grant, "pending_approve", st);
        s = prep(h, "INSERT INTO grant_rules(grant_ulid, kind, name) SELECT ?1, 'auto', event_type FROM events"
                    " WHERE ulid = ?2 AND event_type NOT IN (SELECT name FROM grant_rules WHERE grant_ulid = ?1"
                    " AND kind = 'auto')");
        sqlite3_bind_text(s, 1, grant, -1, SQLITE_STATIC);
        sqlite3_bind_text(s, 2, o.ulid, -1, SQLITE_STATIC);
        if (trust && !st->code) done(h, s, st);
        exec(h, st->code ? "ROLLBACK" : "COMMIT");
        sqlite3_finalize(s);
        sqlite3_finalize(ins);
        sqlite3_finalize(ins_ch);
    }
    free(in.d);
    free(grant);
    free(ulid);
    leave(h);
}

void METHOD(reject_pending)(void *p, RustBuffer pending_buf, RustBuffer reason_buf, RustCallStatus *st) {
    Storage *h = enter(p);
    char *ulid = arg_str(pending_buf);
    char *grant = sql_text(h, "SELECT grant_ulid FROM pending WHERE ulid = ?1", ulid);
    sqlite3_stmt *s = prep(h, "UPDATE pending SET status = 'rejected', reason = ?2, decided_at_ms = ?3"
                              " WHERE ulid = ?1 AND status = 'pending'");
    Rd r = rd(reason_buf);
    r_bind(&r, s, 2, "S");
    sqlite3_bind_int64(s, 3, now_ms());
    update_one(h, s, ulid, grant, "pending_reject", st);
    free(grant);
    free(ulid);
    free(reason_buf.data);
    leave(h);
}

/* ---- cases ------------------------------------------------------------------------------ */

/* CaseDto's columns; the state is CaseStateDto's 1-based index: open until it has ended. */
#define CASE_COLS "SELECT ulid, case_type, label, (ended_at_ms IS NOT NULL) + 1, started_at_ms, ended_at_ms FROM cases"
#define CASE_SPEC "ssSilL"

/* Opens a case, for the tools that start one (a visit); the caller has entered the store.
 * 1 with the new case's ULID in ulid, or 0 with the SQLite error left on h->db. */
static int create_case(Storage *h, const char *case_type, const char *label, int64_t started_at_ms, char ulid[27]) {
    sqlite3_stmt *s = prep(h, "INSERT INTO cases(ulid, case_type, label, started_at_ms) VALUES(?1, ?2, ?3, ?4)");
    new_ulid(ulid);
    sqlite3_bind_text(s, 1, ulid, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 2, case_type, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 3, label, -1, SQLITE_STATIC);
    sqlite3_bind_int64(s, 4, started_at_ms);
    int ok = sqlite3_step(s) == SQLITE_DONE;
    sqlite3_finalize(s);
    if (ok) audit(h, NULL, "case_open", NULL);
    return ok;
}

/* Newest first; no state lists every case. */
RustBuffer METHOD(list_cases)(void *p, RustBuffer state, RustCallStatus *st) {
    Storage *h = enter(p);
    sqlite3_stmt *s = prep(h, CASE_COLS " WHERE ?1 IS NULL OR ?1 = (ended_at_ms IS NOT NULL) + 1"
                                        " ORDER BY started_at_ms DESC, rowid DESC");
    Rd r = rd(state);
    r_bind(&r, s, 1, "I");
    free(state.data);
    return listing(h, s, CASE_SPEC, NULL, st);
}

/* The case and the grants issued on it, oldest first. */
RustBuffer METHOD(get_case)(void *p, RustBuffer case_buf, RustCallStatus *st) {
    Storage *h = enter(p);
    char *c = arg_str(case_buf);
    sqlite3_stmt *s = prep(h, CASE_COLS " WHERE ulid = ?1");
    sqlite3_stmt *g = prep(h, "SELECT ulid FROM grants WHERE case_ulid = ?1 ORDER BY created_at_ms, rowid");
    sqlite3_bind_text(s, 1, c, -1, SQLITE_STATIC);
    sqlite3_bind_text(g, 1, c, -1, SQLITE_STATIC);
    Wr w = {0};
    if (sqlite3_step(s) != SQLITE_ROW) fail(st, NOT_FOUND, "no case %s", c);
    else if (w_cols(&w, s, 0, CASE_SPEC), !w_rows(h, &w, g, "s", NULL)) fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    sqlite3_finalize(s);
    sqlite3_finalize(g);
    free(c);
    leave(h);
    return w_done(&w);
}

/* Ends an open case now. */
void METHOD(force_close_case)(void *p, RustBuffer case_buf, RustCallStatus *st) {
    Storage *h = enter(p);
    char *c = arg_str(case_buf);
    sqlite3_stmt *s = prep(h, "UPDATE cases SET ended_at_ms = ?2 WHERE ulid = ?1 AND ended_at_ms IS NULL");
    sqlite3_bind_int64(s, 2, now_ms());
    update_one(h, s, c, NULL, "case_close", st);
    free(c);
    leave(h);
}

/* A grant issued afterwards on a case, open or closed; get_case lists it. */
RustBuffer METHOD(issue_retrospective_grant)(void *p, RustBuffer case_buf, RustBuffer in, RustCallStatus *st) {
    Storage *h = enter(p);
    char *c = arg_str(case_buf), *found = sql_text(h, "SELECT ulid FROM cases WHERE ulid = ?1", c);
    Rd r = rd(in);
    Wr w = {0};
    if (!found) fail(st, NOT_FOUND, "no case %s", c);
    else new_grant(h, &r, c, "retro_grant", &w, st);
    free(found);
    free(c);
    free(in.data);
    leave(h);
    return w_done(&w);
}

/* ---- audit ------------------------------------------------------------------------------ */

/* Newest first; each null filter field leaves that column free. */
RustBuffer METHOD(audit_query)(void *p, RustBuffer filter, RustCallStatus *st) {
    Storage *h = enter(p);
    sqlite3_stmt *s = prep(h, "SELECT ts_ms, actor_type, grant_ulid, op_kind, channel FROM audit"
        " WHERE (?1 IS NULL OR ts_ms >= ?1) AND (?2 IS NULL OR ts_ms <= ?2) AND (?3 IS NULL OR actor_type = ?3)"
        " AND (?4 IS NULL OR op_kind = ?4) AND (?5 IS NULL OR channel = ?5) ORDER BY ts_ms DESC, id DESC"
        " LIMIT COALESCE(?6, -1)");
    Rd r = rd(filter);
    r_bind(&r, s, 1, "LLSSSL");
    free(filter.data);
    return listing(h, s, "lsSsS", NULL, st);
}
