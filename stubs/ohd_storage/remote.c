/*
 * Stand-in for the engine's remote storage client (RemoteOhdStorage), included by ohd_storage.c.
 * Each call goes over plain HTTP to the storage server stand-in (stubs/storage_server), which runs
 * this same implementation on its own file: POST {baseUrl}/v1/<method>, "Authorization: Bearer
 * <token>", the body the call's arguments (each an i32 length and its bytes, as the bindings pass
 * them). A 200 reply is an i8 call status and then the result (or the error) as the local call
 * gave it; any other status fails the call with the HTTP status in its message.
 */
#include <netdb.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct { char *url, *token; int refs; } Remote;

/* Sends one HTTP/1.0 request to url (http://host[:port]/path) and reads the whole reply into
 * resp; gives the reply's status code, or -1 when the server cannot be reached. */
static int http_request(const char *method, const char *url, const char *headers, const void *body, size_t n, Wr *resp) {
    char host[256], port[16] = "80";
    if (strncmp(url, "http://", 7)) return -1;
    const char *hp = url + 7, *path = strchr(hp, '/');
    size_t hl = path ? (size_t)(path - hp) : strlen(hp);
    if (hl >= sizeof host) return -1;
    memcpy(host, hp, hl);
    host[hl] = 0;
    char *colon = strchr(host, ':');
    if (colon) *colon = 0, snprintf(port, sizeof port, "%s", colon + 1);
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai;
    if (getaddrinfo(host, port, &hints, &ai)) return -1;
    int fd = socket(ai->ai_family, SOCK_STREAM, 0);
    int ok = fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0;
    freeaddrinfo(ai);
    if (!ok) {
        if (fd >= 0) close(fd);
        return -1;
    }
    char head[1024];
    int hn = snprintf(head, sizeof head, "%s %s HTTP/1.0\r\nHost: %.*s\r\n%sContent-Length: %zu\r\n\r\n", method,
                      path ? path : "/", (int)hl, hp, headers, n);
    send(fd, head, hn, MSG_NOSIGNAL);
    if (n) send(fd, body, n, MSG_NOSIGNAL);
    char buf[4096];
    ssize_t got;
    Wr all = {0};
    while ((got = recv(fd, buf, sizeof buf, 0)) > 0) w_raw(&all, buf, got);
    close(fd);
    int status = -1;
    w_raw(&all, "", 1);
    char *sep = strstr((char *)all.d, "\r\n\r\n");
    if (sep && sscanf((char *)all.d, "HTTP/%*s %d", &status) == 1)
        w_raw(resp, sep + 4, all.len - 1 - (sep + 4 - (char *)all.d));
    free(all.d);
    return status;
}

void *FN(constructor_remoteohdstorage_connect)(RustBuffer url, RustBuffer token, RustCallStatus *st) {
    Remote *r = calloc(1, sizeof *r);
    r->url = arg_str(url);
    r->token = arg_str(token);
    r->refs = 1;
    size_t n = strlen(r->url);
    while (n && r->url[n - 1] == '/') r->url[--n] = 0;
    return r;
}
void *FN(clone_remoteohdstorage)(Remote *r, RustCallStatus *st) {
    __atomic_add_fetch(&r->refs, 1, __ATOMIC_ACQ_REL);
    return r;
}
static void remote_release(Remote *r) {
    if (__atomic_sub_fetch(&r->refs, 1, __ATOMIC_ACQ_REL)) return;
    free(r->url);
    free(r->token);
    free(r);
}
void FN(free_remoteohdstorage)(Remote *r, RustCallStatus *st) { remote_release(r); }

/* One remote call: sends the n argument buffers (freeing them) and gives the result buffer. */
static RustBuffer rcall(void *p, const char *method, int n, RustBuffer *args, RustCallStatus *st) {
    Remote *r = p;
    Wr body = {0}, resp = {0};
    for (int i = 0; i < n; i++) w_i32(&body, args[i].len), w_raw(&body, args[i].data, args[i].len), free(args[i].data);
    char url[1024], auth[600];
    snprintf(url, sizeof url, "%s/v1/%s", r->url, method);
    snprintf(auth, sizeof auth, "Authorization: Bearer %s\r\n", r->token);
    int status = http_request("POST", url, auth, body.d, body.len, &resp);
    free(body.d);
    RustBuffer out = {0};
    if (status != 200 || !resp.len) {
        fail(st, STORAGE, "%s: HTTP %d %.*s", url, status, (int)(resp.len < 200 ? resp.len : 200), (char *)resp.d);
        free(resp.d);
    } else {
        st->code = resp.d[0];
        memmove(resp.d, resp.d + 1, --resp.len);
        if (st->code) st->error_buf = w_done(&resp);
        else out = w_done(&resp);
    }
    remote_release(r);
    return out;
}
/* A call whose result is an i64, sent as 8 bytes. */
static int64_t rcall_i64(void *p, const char *method, int n, RustBuffer *args, RustCallStatus *st) {
    RustBuffer b = rcall(p, method, n, args, st);
    Rd r = rd(b);
    int64_t v = st->code ? 0 : r_i64(&r);
    free(b.data);
    return v;
}

#define REMOTE(name) uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_##name
#define ARGS(...) (int)(sizeof((RustBuffer[]){__VA_ARGS__}) / sizeof(RustBuffer)), (RustBuffer[]){__VA_ARGS__}
RustBuffer REMOTE(put_event)(void *p, RustBuffer in, RustCallStatus *st) { return rcall(p, "put_event", ARGS(in), st); }
RustBuffer REMOTE(put_events)(void *p, RustBuffer in, int8_t atomic, RustCallStatus *st) {
    uint8_t *a = malloc(1);
    *a = atomic;
    return rcall(p, "put_events", ARGS(in, {1, 1, a}), st);
}
RustBuffer REMOTE(query_events)(void *p, RustBuffer f, RustCallStatus *st) { return rcall(p, "query_events", ARGS(f), st); }
int64_t REMOTE(count_events)(void *p, RustBuffer f, RustCallStatus *st) { return rcall_i64(p, "count_events", ARGS(f), st); }
int64_t REMOTE(count_sources)(void *p, RustBuffer f, RustCallStatus *st) { return rcall_i64(p, "count_sources", ARGS(f), st); }
RustBuffer REMOTE(audit_query)(void *p, RustBuffer f, RustCallStatus *st) { return rcall(p, "audit_query", ARGS(f), st); }
RustBuffer REMOTE(list_event_types)(void *p, RustBuffer f, RustCallStatus *st) {
    return rcall(p, "list_event_types", ARGS(f), st);
}
RustBuffer REMOTE(whoami)(void *p, RustCallStatus *st) { return rcall(p, "whoami", 0, NULL, st); }
RustBuffer REMOTE(list_grants)(void *p, RustBuffer f, RustCallStatus *st) { return rcall(p, "list_grants", ARGS(f), st); }
RustBuffer REMOTE(create_grant)(void *p, RustBuffer in, RustCallStatus *st) { return rcall(p, "create_grant", ARGS(in), st); }
RustBuffer REMOTE(list_pending)(void *p, RustCallStatus *st) { return rcall(p, "list_pending", 0, NULL, st); }
RustBuffer REMOTE(list_cases)(void *p, RustBuffer s, RustCallStatus *st) { return rcall(p, "list_cases", ARGS(s), st); }
RustBuffer REMOTE(get_case)(void *p, RustBuffer c, RustCallStatus *st) { return rcall(p, "get_case", ARGS(c), st); }
RustBuffer REMOTE(protocol_version)(void *p, RustCallStatus *st) { return rcall(p, "protocol_version", 0, NULL, st); }
int64_t REMOTE(delete_events)(void *p, RustBuffer from, RustBuffer to, RustBuffer types, RustCallStatus *st) {
    return rcall_i64(p, "delete_events", ARGS(from, to, types), st);
}
RustBuffer REMOTE(list_tools)(void *p, RustCallStatus *st) { return rcall(p, "list_tools", 0, NULL, st); }
RustBuffer REMOTE(execute_tool)(void *p, RustBuffer name, RustBuffer in, RustCallStatus *st) {
    return rcall(p, "execute_tool", ARGS(name, in), st);
}
