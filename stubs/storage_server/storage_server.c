/*
 * Stand-in for two hosts that cannot be had: the remote OHD storage server and the OIDC sign-in
 * service in front of it (the storage URL is the issuer). It runs the same storage implementation
 * as the app's stand-in library (stubs/ohd_storage, included here) on its own file, on 127.0.0.1.
 *   usage: ohd_storage_server <port, 0 for any> <store file> <64 hex digit key>
 * It prints "listening on <port>" once it accepts connections.
 * Sign-in: /.well-known/openid-configuration; /authorize approves at once and redirects to the
 * redirect_uri with a code; /token trades the code for a self-session token that the store
 * issues; /revoke removes a token. Storage: POST /v1/<method> (remote.c's wire format) with a
 * bearer token the store knows, else 401.
 */
#define _GNU_SOURCE /* strcasestr */
#include "../ohd_storage/ohd_storage.c"
#include <arpa/inet.h>
#include <ctype.h>

static Storage *store;
static char codes[16][33]; /* authorization codes not yet traded */

static Storage *use(void) {
    RustCallStatus st = {0};
    return enter(FN(clone_ohdstorage)(store, &st));
}

static void reply(int fd, int status, const char *type, const char *extra, const void *body, size_t n) {
    char head[1024];
    int hn = snprintf(head, sizeof head, "HTTP/1.0 %d X\r\nContent-Type: %s\r\n%sContent-Length: %zu\r\n\r\n", status,
                      type, extra, n);
    send(fd, head, hn, MSG_NOSIGNAL);
    send(fd, body, n, MSG_NOSIGNAL);
}
static void reply_json(int fd, int status, cJSON *o) {
    char *s = cJSON_PrintUnformatted(o);
    reply(fd, status, "application/json", "", s, strlen(s));
    free(s);
    cJSON_Delete(o);
}

/* The decoded value of key in a query or form string, or NULL. */
static char *param(const char *q, const char *key) {
    size_t kl = strlen(key);
    for (const char *p = q; p && *p; p = strchr(p, '&') ? strchr(p, '&') + 1 : NULL) {
        if (strncmp(p, key, kl) || p[kl] != '=') continue;
        char *v = malloc(strlen(p) + 1), *o = v;
        for (p += kl + 1; *p && *p != '&'; p++) {
            if (*p == '%' && isxdigit(p[1]) && isxdigit(p[2])) sscanf(p + 1, "%2hhx", o++), p += 2;
            else *o++ = *p == '+' ? ' ' : *p;
        }
        *o = 0;
        return v;
    }
    return NULL;
}

/* Runs a remote call on the store; the reply is an i8 call status and the result or error. */
static void storage_call(int fd, const char *method, const uint8_t *body, size_t n, const char *ip) {
    RustBuffer a[4] = {0};
    int na = 0;
    Rd r = {body, body + n, 0};
    while (na < 4 && r.p < r.end) {
        int len = r_count(&r);
        Wr w = {0};
        w_raw(&w, r.p, len);
        a[na++] = w_done(&w);
        r.p += len;
    }
    RustCallStatus st = {0};
    void *h = FN(clone_ohdstorage)(store, &st);
    RustBuffer out = {0};
    Wr w = {0};
    int64_t v = 0, is_i64 = 0;
    if (!strcmp(method, "put_event")) out = METHOD(put_event)(h, a[0], &st);
    else if (!strcmp(method, "put_events")) out = METHOD(put_events)(h, a[0], a[1].data[0], &st), free(a[1].data);
    else if (!strcmp(method, "query_events")) out = METHOD(query_events)(h, a[0], &st);
    else if (!strcmp(method, "count_events")) is_i64 = 1, v = METHOD(count_events)(h, a[0], &st);
    else if (!strcmp(method, "count_sources")) is_i64 = 1, v = METHOD(count_sources)(h, a[0], &st);
    else if (!strcmp(method, "audit_query")) out = METHOD(audit_query)(h, a[0], &st);
    else if (!strcmp(method, "list_event_types")) out = METHOD(list_event_types)(h, a[0], &st);
    else if (!strcmp(method, "list_grants")) out = METHOD(list_grants)(h, a[0], &st);
    else if (!strcmp(method, "create_grant")) out = METHOD(create_grant)(h, a[0], &st);
    else if (!strcmp(method, "list_pending")) out = METHOD(list_pending)(h, &st);
    else if (!strcmp(method, "list_cases")) out = METHOD(list_cases)(h, a[0], &st);
    else if (!strcmp(method, "protocol_version")) out = METHOD(protocol_version)(h, &st);
    else if (!strcmp(method, "list_tools")) out = METHOD(list_tools)(h, &st);
    else if (!strcmp(method, "execute_tool")) out = METHOD(execute_tool)(h, a[0], a[1], &st);
    else if (!strcmp(method, "get_case")) {
        /* the case without the detail's grant list */
        out = METHOD(get_case)(h, a[0], &st);
        Rd c = rd(out);
        free(r_str(&c)), free(r_str(&c)), free(r_optstr(&c)), r_i32(&c), r_i64(&c);
        if (r_i8(&c)) r_i64(&c);
        if (!st.code) out.len = c.p - out.data;
    } else if (!strcmp(method, "delete_events")) {
        /* an open end of the range is the earliest or latest time there is */
        Rd f = rd(a[0]), t = rd(a[1]);
        int64_t from = r_i8(&f) ? r_i64(&f) : INT64_MIN, to = r_i8(&t) ? r_i64(&t) : INT64_MAX;
        free(a[0].data), free(a[1].data);
        is_i64 = 1, v = METHOD(hard_delete_events_in_range)(h, from, to, a[2], &st);
    } else if (!strcmp(method, "whoami")) {
        RustBuffer u = METHOD(user_ulid)(h, &st);
        if (!st.code) {
            w_i32(&w, u.len), w_raw(&w, u.data, u.len), w_str(&w, "self"), w_i8(&w, 0), w_i8(&w, 0), w_str(&w, ip);
            out = w_done(&w), w = (Wr){0};
        }
        free(u.data);
    } else {
        FN(free_ohdstorage)(h, &st);
        reply(fd, 404, "text/plain", "", method, strlen(method));
        return;
    }
    if (is_i64 && !st.code) w_i64(&w, v), out = w_done(&w);
    Wr resp = {0};
    w_i8(&resp, st.code);
    RustBuffer b = st.code ? st.error_buf : out;
    w_raw(&resp, b.data, b.len);
    reply(fd, 200, "application/octet-stream", "", resp.d, resp.len);
    free(resp.d);
    free(st.code ? out.data : NULL);
    free(b.data);
}

static void handle(int fd, const char *ip) {
    Wr req = {0};
    char buf[4096], *sep = NULL;
    ssize_t got;
    while ((got = recv(fd, buf, sizeof buf, 0)) > 0) {
        w_raw(&req, buf, got);
        w_raw(&req, "", 1), req.len--; /* kept NUL-terminated */
        if (!(sep = strstr((char *)req.d, "\r\n\r\n"))) continue;
        char *cl = strcasestr((char *)req.d, "\r\nContent-Length:");
        if (req.len >= sep + 4 - (char *)req.d + (cl && cl < sep ? strtoul(cl + 17, NULL, 10) : 0)) break;
    }
    if (!sep) {
        free(req.d);
        return;
    }
    *sep = 0;
    char method[8] = "", path[2048] = "", host[256] = "127.0.0.1", token[600] = "";
    sscanf((char *)req.d, "%7s %2047s", method, path);
    char *hh = strcasestr((char *)req.d, "\r\nHost:"), *ah = strcasestr((char *)req.d, "\r\nAuthorization: Bearer ");
    if (hh) sscanf(hh + 7, " %255[^\r\n]", host);
    if (ah) sscanf(ah + 24, "%599[^\r\n]", token);
    const char *body = sep + 4, *query = strchr(path, '?') ? strchr(path, '?') + 1 : "";
    size_t body_len = req.len - (body - (char *)req.d);
    char base[300], *v = NULL, *redirect = NULL;
    snprintf(base, sizeof base, "http://%s", host);
    cJSON *o = cJSON_CreateObject();
    if (!strcmp(path, "/.well-known/openid-configuration")) {
        const char *ends[][2] = {{"authorization_endpoint", "/authorize"}, {"token_endpoint", "/token"},
                                 {"revocation_endpoint", "/revoke"}};
        cJSON_AddStringToObject(o, "issuer", base);
        for (int i = 0; i < 3; i++) {
            char u[400];
            snprintf(u, sizeof u, "%s%s", base, ends[i][1]);
            cJSON_AddStringToObject(o, ends[i][0], u);
        }
        reply_json(fd, 200, o), o = NULL;
    } else if (!strncmp(path, "/authorize?", 11) && (redirect = param(query, "redirect_uri"))) {
        int slot = 0;
        while (slot < 15 && codes[slot][0]) slot++;
        random_hex(16, codes[slot]);
        char *state = param(query, "state"), loc[2600];
        snprintf(loc, sizeof loc, "Location: %s%scode=%s%s%s\r\n", redirect, strchr(redirect, '?') ? "&" : "?",
                 codes[slot], state ? "&state=" : "", state ? state : "");
        reply(fd, 302, "text/plain", loc, "", 0);
        free(state);
    } else if (!strcmp(path, "/token")) {
        char *body_s = strndup(body, body_len);
        v = param(body_s, "code");
        int slot = 0;
        while (slot < 16 && !(v && *v && !strcmp(codes[slot], v))) slot++;
        free(body_s);
        if (slot == 16) cJSON_AddStringToObject(o, "error", "invalid_grant"), reply_json(fd, 400, o), o = NULL;
        else {
            RustCallStatus st = {0};
            codes[slot][0] = 0;
            RustBuffer t = METHOD(issue_self_session_token)(FN(clone_ohdstorage)(store, &st), &st);
            char *tok = strndup((char *)t.data, t.len);
            cJSON_AddStringToObject(o, "access_token", tok);
            cJSON_AddStringToObject(o, "token_type", "Bearer");
            reply_json(fd, 200, o), o = NULL;
            free(tok), free(t.data);
        }
    } else if (!strcmp(path, "/revoke")) {
        char *body_s = strndup(body, body_len);
        v = param(body_s, "token");
        Storage *h = use();
        free(sql_text(h, "DELETE FROM tokens WHERE token = ?1 AND kind = 'self'", v ? v : ""));
        leave(h);
        free(body_s);
        reply(fd, 200, "text/plain", "", "", 0);
    } else if (!strncmp(path, "/v1/", 4) && !strcmp(method, "POST")) {
        Storage *h = use();
        char *kind = sql_text(h, "SELECT kind FROM tokens WHERE token = ?1 AND kind = 'self'", token);
        leave(h);
        if (kind) storage_call(fd, path + 4, (const uint8_t *)body, body_len, ip);
        else reply(fd, 401, "text/plain", "", "unknown token", 13);
        free(kind);
    } else reply(fd, 404, "text/plain", "", "not found", 9);
    cJSON_Delete(o);
    free(v);
    free(redirect);
    free(req.d);
}

int main(int argc, char **argv) {
    if (argc != 4) return fprintf(stderr, "usage: %s <port> <store file> <key hex>\n", argv[0]), 2;
    RustCallStatus st = {0};
    Wr p = {0}, k = {0};
    w_raw(&p, argv[2], strlen(argv[2]));
    w_raw(&k, argv[3], strlen(argv[3]));
    store = FN(constructor_ohdstorage_create)(w_done(&p), w_done(&k), &st);
    if (st.code) return fprintf(stderr, "%.*s\n", (int)st.error_buf.len, st.error_buf.data), 1;
    int s = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(atoi(argv[1]))};
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    socklen_t al = sizeof a;
    if (bind(s, (struct sockaddr *)&a, al) || listen(s, 16)) return perror("bind"), 1;
    getsockname(s, (struct sockaddr *)&a, &al);
    printf("listening on %d\n", ntohs(a.sin_port));
    fflush(stdout);
    for (;;) {
        struct sockaddr_in peer;
        socklen_t pl = sizeof peer;
        int fd = accept(s, (struct sockaddr *)&peer, &pl);
        if (fd < 0) continue;
        handle(fd, inet_ntoa(peer.sin_addr));
        close(fd);
    }
}
