/*
 * Part of the stand-in for the maker's native storage engine (ohd_storage.c includes it after
 * remote.c, whose HTTP client it uses): a share's registration with the relay and its responder.
 * register_remote_share POSTs the grant to {relayOrigin}/v1/shares and gives the RemoteShareDto the
 * relay assigns. start_share_responder starts a thread that long-polls
 * {relayTunnelUrl}/<rendezvous id>/next for the requests grantees send the relay, answers each with
 * the live events of the grant's read types (403 when the request's token is not the grant's live
 * token) and posts the answer to {relayTunnelUrl}/<rendezvous id>/reply; the handle stops it.
 * Plain HTTP only (the engine's TLS is not here), so the tunnel needs allowInsecureDev.
 */

/* POSTs the JSON object (deleting it) to url; gives the status and, where reply is given, the
 * reply's JSON (NULL when it has none). */
static int post_json(const char *url, cJSON *body, cJSON **reply) {
    char *text = cJSON_PrintUnformatted(body);
    Wr resp = {0};
    int status = http_request("POST", url, "Content-Type: application/json\r\n", text, strlen(text), &resp);
    w_raw(&resp, "", 1);
    if (reply) *reply = cJSON_Parse((char *)resp.d);
    free(text);
    free(resp.d);
    cJSON_Delete(body);
    return status;
}

RustBuffer METHOD(register_remote_share)(void *p, RustBuffer grant_buf, RustBuffer origin_buf, RustBuffer key_buf,
                                         RustBuffer label_buf, RustCallStatus *st) {
    static const char *FIELDS[] = {"rendezvous_id", "rendezvous_url", "long_lived_credential", "spki_pin_b64url"};
    char *grant = arg_str(grant_buf), *origin = arg_str(origin_buf), *key = arg_str(key_buf), url[1024];
    Rd lr = rd(label_buf);
    char *label = r_optstr(&lr);
    cJSON *body = cJSON_CreateObject(), *reply = NULL;
    cJSON_AddStringToObject(body, "grant_ulid", grant);
    cJSON_AddStringToObject(body, "identity_key", key);
    if (label) cJSON_AddStringToObject(body, "label", label);
    snprintf(url, sizeof url, "%s/v1/shares", origin);
    int status = post_json(url, body, &reply);
    Wr w = {0};
    for (int i = 0; status == 200 && i < 4; i++) {
        const char *v = cJSON_GetStringValue(cJSON_GetObjectItem(reply, FIELDS[i]));
        if (v) w_str(&w, v);
        else status = 0;
    }
    if (status != 200) w.len = 0, fail(st, STORAGE, "relay %s: HTTP %d", url, status);
    cJSON_Delete(reply);
    free(grant), free(origin), free(key), free(label), free(label_buf.data);
    release(p);
    return w_done(&w);
}

typedef struct {
    Storage *h;
    char *grant, *credential, *next_url, *reply_url;
    int stop, running, refs;
} Responder;

static void responder_release(Responder *r) {
    if (__atomic_sub_fetch(&r->refs, 1, __ATOMIC_ACQ_REL)) return;
    free(r->grant), free(r->credential), free(r->next_url), free(r->reply_url);
    free(r);
}

/* The answer to one grantee request: the events the grant reads, or 403 for a token that is not
 * the grant's (or a grant revoked, paused or expired). */
static cJSON *answer(Responder *r, cJSON *request, int *status) {
    Storage *h = enter(r->h);
    cJSON *out = cJSON_CreateObject();
    sqlite3_stmt *s = prep(h, "SELECT 1 FROM tokens t JOIN grants g ON g.ulid = t.grant_ulid WHERE t.token = ?1"
        " AND t.kind = 'grant' AND g.ulid = ?2 AND g.revoked_at_ms IS NULL AND g.suspended_at_ms IS NULL"
        " AND (g.expires_at_ms IS NULL OR g.expires_at_ms > ?3)");
    sqlite3_bind_text(s, 1, cJSON_GetStringValue(cJSON_GetObjectItem(request, "token")), -1, SQLITE_TRANSIENT);
    sqlite3_bind_text(s, 2, r->grant, -1, SQLITE_STATIC);
    sqlite3_bind_int64(s, 3, now_ms());
    *status = sqlite3_step(s) == SQLITE_ROW ? 200 : 403;
    sqlite3_finalize(s);
    if (*status == 403) cJSON_AddStringToObject(out, "error", "invalid token");
    else {
        s = prep(h, "SELECT id, ulid, timestamp_ms, event_type FROM events WHERE deleted_at_ms IS NULL"
            " AND superseded_by IS NULL AND event_type IN (SELECT name FROM grant_rules WHERE grant_ulid = ?1"
            " AND kind = 'read') ORDER BY timestamp_ms DESC, id DESC");
        sqlite3_bind_text(s, 1, r->grant, -1, SQLITE_STATIC);
        cJSON_AddItemToObject(out, "events", events_json(h, s));
        audit(h, r->grant, "relay_query", NULL);
    }
    pthread_mutex_unlock(&h->mu);
    return out;
}

static void *respond(void *arg) {
    Responder *r = arg;
    while (!__atomic_load_n(&r->stop, __ATOMIC_ACQUIRE)) {
        cJSON *body = cJSON_CreateObject(), *next = NULL;
        cJSON_AddStringToObject(body, "long_lived_credential", r->credential);
        int status = post_json(r->next_url, body, &next);
        cJSON *request = cJSON_GetObjectItem(next, "request");
        const char *id = cJSON_GetStringValue(cJSON_GetObjectItem(next, "request_id"));
        if (status == 200 && id) {
            int code;
            cJSON *reply = cJSON_CreateObject();
            cJSON_AddStringToObject(reply, "long_lived_credential", r->credential);
            cJSON_AddStringToObject(reply, "request_id", id);
            cJSON_AddItemToObject(reply, "body", answer(r, request, &code));
            cJSON_AddNumberToObject(reply, "status", code);
            post_json(r->reply_url, reply, NULL);
        } else if (status != 204) {
            usleep(500000); /* the relay unreachable or refusing: try again shortly */
        }
        cJSON_Delete(next);
    }
    __atomic_store_n(&r->running, 0, __ATOMIC_RELEASE);
    release(r->h);
    responder_release(r);
    return NULL;
}

void *METHOD(start_share_responder)(void *p, RustBuffer grant_buf, RustBuffer share_buf, RustBuffer tunnel_buf,
                                    RustBuffer key_buf, int8_t allow_insecure, RustCallStatus *st) {
    char *tunnel = arg_str(tunnel_buf);
    Rd sr = rd(share_buf);
    char *id = r_str(&sr), *url = r_str(&sr), *credential = r_str(&sr), *pin = r_str(&sr);
    Responder *r = NULL;
    if (sr.bad) fail(st, INVALID_ARGUMENT, "malformed share");
    else if (!allow_insecure && !strncmp(tunnel, "http://", 7)) fail(st, INVALID_ARGUMENT, "insecure tunnel %s", tunnel);
    else {
        r = calloc(1, sizeof *r);
        *r = (Responder){p, arg_str(grant_buf), credential, malloc(strlen(tunnel) + strlen(id) + 8),
                         malloc(strlen(tunnel) + strlen(id) + 8), 0, 1, 2};
        grant_buf.data = NULL;
        credential = NULL;
        sprintf(r->next_url, "%s/%s/next", tunnel, id);
        sprintf(r->reply_url, "%s/%s/reply", tunnel, id);
        pthread_t t;
        pthread_create(&t, NULL, respond, r); /* the thread keeps the storage clone it was given */
        pthread_detach(t);
    }
    if (!r) release(p);
    free(grant_buf.data), free(key_buf.data), free(share_buf.data);
    free(tunnel), free(id), free(url), free(credential), free(pin);
    return r;
}

void *FN(clone_shareresponderhandle)(Responder *r, RustCallStatus *st) {
    __atomic_add_fetch(&r->refs, 1, __ATOMIC_ACQ_REL);
    return r;
}
void FN(free_shareresponderhandle)(Responder *r, RustCallStatus *st) { responder_release(r); }
int8_t FN(method_shareresponderhandle_is_running)(Responder *r, RustCallStatus *st) {
    int8_t running = __atomic_load_n(&r->running, __ATOMIC_ACQUIRE);
    responder_release(r);
    return running;
}
void FN(method_shareresponderhandle_stop)(Responder *r, RustCallStatus *st) {
    __atomic_store_n(&r->stop, 1, __ATOMIC_RELEASE);
    responder_release(r);
}
