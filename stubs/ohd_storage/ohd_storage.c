/*
 * Stand-in for the maker's native storage engine, libohd_storage_bindings, which cannot be had.
 * It exports what uniffi.ohd_storage binds through JNA: the contract version, the checksums,
 * the RustBuffer functions, and the OhdStorage calls the app makes so far, doing their work over
 * an encrypted SQLCipher file keyed with keyHex (cJSON for the export and the emergency config).
 * Wire format (the Kotlin converters): big-endian; records field by field; a string is an i32
 * byte length and UTF-8, but a top-level string is the bare UTF-8 of its buffer; optionals an i8
 * tag; sequences and bytes an i32 count; enums and errors an i32 1-based variant index.
 * Grants, pending writes, cases and audit are in sharing.c, the tools API and the renderers in
 * tools.c, the RemoteOhdStorage client in remote.c, relay shares and their responder in relay.c (all
 * included at the end); signers are not here yet.
 */
#include <cjson/cJSON.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <pthread.h>
#include <sqlcipher/sqlite3.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

enum { UNEXPECTED, INVALID_ARGUMENT, NOT_FOUND, STORAGE }; /* OhdException variants */

static const char *SCHEMA =
    "PRAGMA foreign_keys = ON;"
    "CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT NOT NULL);"
    "CREATE TABLE IF NOT EXISTS events(id INTEGER PRIMARY KEY, ulid TEXT NOT NULL UNIQUE,"
    " timestamp_ms INTEGER NOT NULL, duration_ms INTEGER, tz_offset_minutes INTEGER, tz_name TEXT,"
    " event_type TEXT NOT NULL, device_id TEXT, app_name TEXT, app_version TEXT, source TEXT,"
    " source_id TEXT, notes TEXT, top_level INTEGER NOT NULL, payload_json TEXT, correlation_id TEXT,"
    " input_unit TEXT, superseded_by TEXT, deleted_at_ms INTEGER);"
    "CREATE INDEX IF NOT EXISTS events_time ON events(timestamp_ms);"
    /* kind: 0 real, 1 int, 2 bool, 3 text, 4 enum ordinal */
    "CREATE TABLE IF NOT EXISTS channel_values(event_id INTEGER NOT NULL REFERENCES events(id)"
    " ON DELETE CASCADE, path TEXT NOT NULL, kind INTEGER NOT NULL, value);"
    "CREATE INDEX IF NOT EXISTS channel_values_event ON channel_values(event_id);"
    "CREATE TABLE IF NOT EXISTS blobs(ulid TEXT PRIMARY KEY, event_id INTEGER NOT NULL"
    " REFERENCES events(id) ON DELETE CASCADE, sha256 TEXT NOT NULL, filename TEXT, mime_type TEXT,"
    " data BLOB NOT NULL);"
    "CREATE TABLE IF NOT EXISTS tokens(token TEXT PRIMARY KEY, kind TEXT NOT NULL, grant_ulid TEXT,"
    " created_at_ms INTEGER NOT NULL);"
    "INSERT OR IGNORE INTO meta VALUES('format_version', '1');";
static const char *KIND_NAMES[] = {"real", "int", "bool", "text", "enum"};
static const char *SHARING_SCHEMA; /* in sharing.c */

/* ---- buffers ---------------------------------------------------------------------------- */

typedef struct { uint8_t *d; uint64_t len, cap; } Wr;

static void w_raw(Wr *w, const void *p, size_t n) {
    if (w->len + n > w->cap) w->d = realloc(w->d, w->cap = (w->len + n) * 2 + 64);
    memcpy(w->d + w->len, p, n);
    w->len += n;
}
static void w_be(Wr *w, uint64_t v, int n) {
    uint8_t b[8];
    for (int i = 0; i < n; i++) b[i] = v >> 8 * (n - 1 - i);
    w_raw(w, b, n);
}
#define w_i8(w, v) w_be(w, (uint8_t)(v), 1)
#define w_i32(w, v) w_be(w, (uint32_t)(v), 4)
#define w_i64(w, v) w_be(w, (uint64_t)(v), 8)
static void w_str(Wr *w, const char *s) { w_i32(w, strlen(s)); w_raw(w, s, strlen(s)); }
static RustBuffer w_done(Wr *w) {
    if (!w->d) w->d = malloc(w->cap = 1); /* Kotlin reads through a non-null pointer */
    return (RustBuffer){w->cap, w->len, w->d};
}
static RustBuffer ret_str(const char *s) { Wr w = {0}; w_raw(&w, s, strlen(s)); return w_done(&w); }

/* Writes columns first.. of the current row; spec per column: s text, l i64, i i32, b bool,
 * d double, - skipped; upper case makes the value optional (NULL column = absent). */
static void w_cols(Wr *w, sqlite3_stmt *s, int first, const char *spec) {
    for (int i = 0, c = first; spec[i]; i++, c++) {
        char t = spec[i];
        if (t >= 'A' && t <= 'Z') {
            int set = sqlite3_column_type(s, c) != SQLITE_NULL;
            w_i8(w, set);
            if (!set) continue;
            t += 'a' - 'A';
        }
        double d;
        uint64_t u;
        switch (t) {
        case 's': w_str(w, (const char *)sqlite3_column_text(s, c)); break;
        case 'l': w_i64(w, sqlite3_column_int64(s, c)); break;
        case 'i': w_i32(w, sqlite3_column_int(s, c)); break;
        case 'b': w_i8(w, sqlite3_column_int(s, c) != 0); break;
        case 'd': d = sqlite3_column_double(s, c); memcpy(&u, &d, 8); w_i64(w, u); break;
        }
    }
}

typedef struct { const uint8_t *p, *end; int bad; } Rd;

static Rd rd(RustBuffer b) { return (Rd){b.data, b.data + b.len, 0}; }
static uint64_t r_be(Rd *r, int n) {
    uint64_t v = 0;
    if (r->end - r->p < n) return r->bad = 1, 0;
    while (n--) v = v << 8 | *r->p++;
    return v;
}
#define r_i8(r) ((int8_t)r_be(r, 1))
#define r_i32(r) ((int32_t)r_be(r, 4))
#define r_i64(r) ((int64_t)r_be(r, 8))
static int r_count(Rd *r) { /* a count no larger than the bytes left, so a bad one stops early */
    int n = r_i32(r);
    if (n < 0 || n > r->end - r->p) return r->bad = 1, 0;
    return n;
}
static char *r_str(Rd *r) {
    int n = r_count(r);
    char *s = malloc(n + 1);
    memcpy(s, r->p, n);
    s[n] = 0;
    r->p += n;
    return s;
}
static char *r_optstr(Rd *r) { return r_i8(r) ? r_str(r) : NULL; }
static char **r_strs(Rd *r, int *n) {
    *n = r_count(r);
    char **v = calloc(*n + 1, sizeof *v);
    for (int i = 0; i < *n; i++) v[i] = r_str(r);
    return v;
}
static void free_strs(char **v) {
    for (char **p = v; *p; p++) free(*p);
    free(v);
}
/* Reads values per spec (as w_cols) and binds them to parameters first, first+1, ... */
static void r_bind(Rd *r, sqlite3_stmt *s, int first, const char *spec) {
    for (int i = 0, k = first; spec[i]; i++, k++) {
        char t = spec[i];
        if (t >= 'A' && t <= 'Z') {
            if (!r_i8(r)) { sqlite3_bind_null(s, k); continue; }
            t += 'a' - 'A';
        }
        uint64_t u;
        double d;
        switch (t) {
        case 's': sqlite3_bind_text(s, k, r_str(r), -1, free); break;
        case 'l': sqlite3_bind_int64(s, k, r_i64(r)); break;
        case 'i': sqlite3_bind_int(s, k, r_i32(r)); break;
        case 'b': sqlite3_bind_int(s, k, r_i8(r) != 0); break;
        case 'd': u = r_i64(r); memcpy(&d, &u, 8); sqlite3_bind_double(s, k, d); break;
        }
    }
}
/* A top-level string argument; the buffer is the callee's to free. */
static char *arg_str(RustBuffer b) {
    char *s = malloc(b.len + 1);
    memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}

static void fail(RustCallStatus *st, int variant, const char *fmt, ...) {
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    Wr w = {0};
    if (variant) w_i32(&w, variant), w_str(&w, msg);
    else w_raw(&w, msg, strlen(msg)); /* an undeclared error carries a bare string */
    st->code = variant ? 1 : 2;
    st->error_buf = w_done(&w);
}

/* ---- helpers ---------------------------------------------------------------------------- */

static int64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}
static void hex(const uint8_t *b, int n, char *out) {
    for (int i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", b[i]);
}
static void random_hex(int bytes, char *out) {
    uint8_t b[64];
    RAND_bytes(b, bytes);
    hex(b, bytes, out);
}
/* 48-bit time in ms, then 80 random bits, in Crockford base32: 26 characters. */
static void new_ulid(char out[27]) {
    static const char A[] = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    uint8_t b[16];
    uint64_t t = now_ms();
    for (int i = 0; i < 6; i++) b[i] = t >> (40 - 8 * i);
    RAND_bytes(b + 6, 10);
    for (int i = 0; i < 26; i++) {
        int v = 0;
        for (int j = 0, bit = 5 * i - 2; j < 5; j++, bit++)
            v = v << 1 | (bit >= 0 && b[bit / 8] >> (7 - bit % 8) & 1);
        out[i] = A[v];
    }
    out[26] = 0;
}

typedef struct { sqlite3 *db; pthread_mutex_t mu; int refs; } Storage;

/* Each method receives its own clone of the handle and releases it on the way out. */
static void release(Storage *h) {
    if (__atomic_sub_fetch(&h->refs, 1, __ATOMIC_ACQ_REL)) return;
    sqlite3_close(h->db);
    pthread_mutex_destroy(&h->mu);
    free(h);
}
static Storage *enter(void *p) {
    pthread_mutex_lock(&((Storage *)p)->mu);
    return p;
}
static void leave(Storage *h) {
    pthread_mutex_unlock(&h->mu);
    release(h);
}
static sqlite3_stmt *prep(Storage *h, const char *sql) {
    sqlite3_stmt *s = NULL;
    sqlite3_prepare_v2(h->db, sql, -1, &s, NULL);
    return s;
}
static void exec(Storage *h, const char *sql) { sqlite3_exec(h->db, sql, NULL, NULL, NULL); }
/* Runs sql with one text parameter; gives the first column of the first row, or NULL. */
static char *sql_text(Storage *h, const char *sql, const char *arg) {
    sqlite3_stmt *s = prep(h, sql);
    sqlite3_bind_text(s, 1, arg, -1, SQLITE_STATIC);
    char *v = sqlite3_step(s) == SQLITE_ROW ? strdup((const char *)sqlite3_column_text(s, 0)) : NULL;
    sqlite3_finalize(s);
    return v;
}
static void bind_strs(sqlite3_stmt *s, int first, char **v) {
    for (int i = 0; v[i]; i++) sqlite3_bind_text(s, first + i, v[i], -1, SQLITE_STATIC);
}
/* " AND event_type IN (?first, ...)" for n types, or nothing for none. */
static void sql_types(char *sql, int first, int n) {
    if (!n) return;
    strcat(sql, " AND event_type IN (");
    for (int i = 0; i < n; i++) sprintf(sql + strlen(sql), "%s?%d", i ? "," : "", first + i);
    strcat(sql, ")");
}

/* ---- scaffolding ------------------------------------------------------------------------ */

int32_t ffi_ohd_storage_bindings_uniffi_contract_version(void) { return 26; }

RustBuffer ffi_ohd_storage_bindings_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    return (RustBuffer){size, size, calloc(size ? size : 1, 1)};
}
RustBuffer ffi_ohd_storage_bindings_rustbuffer_from_bytes(ForeignBytes b, RustCallStatus *st) {
    Wr w = {0};
    w_raw(&w, b.data, b.len);
    return w_done(&w);
}
void ffi_ohd_storage_bindings_rustbuffer_free(RustBuffer b, RustCallStatus *st) {
    free(b.data);
}
RustBuffer ffi_ohd_storage_bindings_rustbuffer_reserve(RustBuffer b, int64_t more, RustCallStatus *st) {
    if (b.len + more > b.capacity) b.data = realloc(b.data, b.capacity = b.len + more);
    return b;
}

#define CHECKSUM(name, value) \
    uint16_t uniffi_ohd_storage_bindings_checksum_##name(void) { return value; }
CHECKSUM(func_format_version, 5720)
CHECKSUM(func_generate_storage_identity_key, 15788)
CHECKSUM(func_protocol_version, 4198)
CHECKSUM(func_render_chart_json_mock, 8110)
CHECKSUM(func_render_heart_rate_showcase_mock, 17376)
CHECKSUM(func_render_widget_json_mock, 19240)
CHECKSUM(func_storage_version, 63727)
CHECKSUM(func_verify_emergency_request, 63624)
CHECKSUM(method_ohdstorage_approve_pending, 16766)
CHECKSUM(method_ohdstorage_attach_blob, 20209)
CHECKSUM(method_ohdstorage_audit_query, 49597)
CHECKSUM(method_ohdstorage_count_events, 39345)
CHECKSUM(method_ohdstorage_count_sources, 41093)
CHECKSUM(method_ohdstorage_create_grant, 35383)
CHECKSUM(method_ohdstorage_execute_tool, 33910)
CHECKSUM(method_ohdstorage_export_all, 17521)
CHECKSUM(method_ohdstorage_force_close_case, 46084)
CHECKSUM(method_ohdstorage_format_version, 18787)
CHECKSUM(method_ohdstorage_get_case, 38439)
CHECKSUM(method_ohdstorage_get_emergency_config, 59289)
CHECKSUM(method_ohdstorage_hard_delete_events_in_range, 24674)
CHECKSUM(method_ohdstorage_issue_retrospective_grant, 1312)
CHECKSUM(method_ohdstorage_issue_self_session_token, 12982)
CHECKSUM(method_ohdstorage_list_cases, 6797)
CHECKSUM(method_ohdstorage_list_channels, 9296)
CHECKSUM(method_ohdstorage_list_event_types, 30702)
CHECKSUM(method_ohdstorage_list_grants, 2692)
CHECKSUM(method_ohdstorage_list_pending, 27179)
CHECKSUM(method_ohdstorage_list_signers, 26209)
CHECKSUM(method_ohdstorage_list_tools, 61189)
CHECKSUM(method_ohdstorage_path, 34075)
CHECKSUM(method_ohdstorage_protocol_version, 3099)
CHECKSUM(method_ohdstorage_put_event, 31886)
CHECKSUM(method_ohdstorage_put_event_batch, 23198)
CHECKSUM(method_ohdstorage_put_events, 6656)
CHECKSUM(method_ohdstorage_query_events, 40824)
CHECKSUM(method_ohdstorage_register_remote_share, 59298)
CHECKSUM(method_ohdstorage_register_signer, 61120)
CHECKSUM(method_ohdstorage_reject_pending, 38947)
CHECKSUM(method_ohdstorage_render_chart_json, 45485)
CHECKSUM(method_ohdstorage_render_heart_rate_showcase, 59265)
CHECKSUM(method_ohdstorage_render_widget_json, 34164)
CHECKSUM(method_ohdstorage_revoke_grant, 55183)
CHECKSUM(method_ohdstorage_revoke_signer, 60699)
CHECKSUM(method_ohdstorage_set_emergency_config, 45562)
CHECKSUM(method_ohdstorage_set_grant_suspended, 41647)
CHECKSUM(method_ohdstorage_soft_delete_events_before, 12261)
CHECKSUM(method_ohdstorage_start_share_responder, 293)
CHECKSUM(method_ohdstorage_update_grant, 35165)
CHECKSUM(method_ohdstorage_user_ulid, 8984)
CHECKSUM(method_remoteohdstorage_audit_query, 25531)
CHECKSUM(method_remoteohdstorage_count_events, 46293)
CHECKSUM(method_remoteohdstorage_count_sources, 59951)
CHECKSUM(method_remoteohdstorage_create_grant, 31151)
CHECKSUM(method_remoteohdstorage_delete_events, 61086)
CHECKSUM(method_remoteohdstorage_execute_tool, 63421)
CHECKSUM(method_remoteohdstorage_export, 62797)
CHECKSUM(method_remoteohdstorage_get_case, 35352)
CHECKSUM(method_remoteohdstorage_list_cases, 58877)
CHECKSUM(method_remoteohdstorage_list_event_types, 28692)
CHECKSUM(method_remoteohdstorage_list_grants, 45497)
CHECKSUM(method_remoteohdstorage_list_pending, 64642)
CHECKSUM(method_remoteohdstorage_list_tools, 4162)
CHECKSUM(method_remoteohdstorage_protocol_version, 47686)
CHECKSUM(method_remoteohdstorage_put_event, 28904)
CHECKSUM(method_remoteohdstorage_put_events, 52541)
CHECKSUM(method_remoteohdstorage_query_events, 6795)
CHECKSUM(method_remoteohdstorage_set_bearer_token, 30423)
CHECKSUM(method_remoteohdstorage_whoami, 20735)
CHECKSUM(method_shareresponderhandle_is_running, 61448)
CHECKSUM(method_shareresponderhandle_stop, 31063)
CHECKSUM(constructor_ohdstorage_create, 9674)
CHECKSUM(constructor_ohdstorage_open, 28039)
CHECKSUM(constructor_remoteohdstorage_connect, 25040)

#define FN(name) uniffi_ohd_storage_bindings_fn_##name
#define METHOD(name) uniffi_ohd_storage_bindings_fn_method_ohdstorage_##name

RustBuffer FN(func_generate_storage_identity_key)(RustCallStatus *st) {
    char key[65];
    random_hex(32, key);
    return ret_str(key);
}

/* ---- open / create ---------------------------------------------------------------------- */

/* create also opens an existing file with the same key (openOrCreate relies on it); open
 * refuses a missing file. A wrong key fails at the first read, the schema statement. */
static Storage *open_store(RustBuffer path_buf, RustBuffer key_buf, int create, RustCallStatus *st) {
    char *path = arg_str(path_buf), *key = arg_str(key_buf), sql[100], ulid[27];
    sqlite3 *db = NULL;
    Storage *h = NULL;
    int flags = SQLITE_OPEN_READWRITE | SQLITE_OPEN_FULLMUTEX | (create ? SQLITE_OPEN_CREATE : 0);
    if (strlen(key) != 64 || strspn(key, "0123456789abcdefABCDEF") != 64)
        fail(st, INVALID_ARGUMENT, "keyHex must be 64 hex digits");
    else if (sqlite3_open_v2(path, &db, flags, NULL) != SQLITE_OK)
        fail(st, NOT_FOUND, "cannot open %s: %s", path, sqlite3_errmsg(db));
    else if (snprintf(sql, sizeof sql, "PRAGMA key = \"x'%s'\";", key),
             sqlite3_exec(db, sql, NULL, NULL, NULL) || sqlite3_exec(db, SCHEMA, NULL, NULL, NULL)
             || sqlite3_exec(db, SHARING_SCHEMA, NULL, NULL, NULL))
        fail(st, STORAGE, "cannot open %s: %s", path, sqlite3_errmsg(db));
    else {
        h = calloc(1, sizeof *h);
        h->db = db;
        h->refs = 1;
        pthread_mutex_init(&h->mu, NULL);
        new_ulid(ulid);
        free(sql_text(h, "INSERT OR IGNORE INTO meta VALUES('user_ulid', ?1)", ulid));
    }
    if (!h) sqlite3_close(db);
    free(path);
    free(key);
    return h;
}
void *FN(constructor_ohdstorage_create)(RustBuffer path, RustBuffer key, RustCallStatus *st) {
    return open_store(path, key, 1, st);
}
void *FN(constructor_ohdstorage_open)(RustBuffer path, RustBuffer key, RustCallStatus *st) {
    return open_store(path, key, 0, st);
}
void *FN(clone_ohdstorage)(Storage *h, RustCallStatus *st) {
    __atomic_add_fetch(&h->refs, 1, __ATOMIC_ACQ_REL);
    return h;
}
void FN(free_ohdstorage)(Storage *h, RustCallStatus *st) {
    release(h);
}

/* ---- identity --------------------------------------------------------------------------- */

static RustBuffer meta_value(void *p, const char *key, RustCallStatus *st) {
    Storage *h = enter(p);
    char *v = sql_text(h, "SELECT value FROM meta WHERE key = ?1", key);
    RustBuffer out = {0};
    if (v) out = ret_str(v);
    else fail(st, UNEXPECTED, "%s missing: %s", key, sqlite3_errmsg(h->db));
    free(v);
    leave(h);
    return out;
}
RustBuffer METHOD(user_ulid)(void *h, RustCallStatus *st) { return meta_value(h, "user_ulid", st); }
RustBuffer METHOD(format_version)(void *h, RustCallStatus *st) { return meta_value(h, "format_version", st); }
RustBuffer METHOD(protocol_version)(void *h, RustCallStatus *st) {
    release(h);
    return ret_str("1");
}

/* A fresh self-session token, kept so that the store can recognise it later. */
RustBuffer METHOD(issue_self_session_token)(void *p, RustCallStatus *st) {
    Storage *h = enter(p);
    char token[70] = "ohds_";
    random_hex(32, token + 5);
    sqlite3_stmt *s = prep(h, "INSERT INTO tokens VALUES(?1, 'self', NULL, ?2)");
    sqlite3_bind_text(s, 1, token, -1, SQLITE_STATIC);
    sqlite3_bind_int64(s, 2, now_ms());
    RustBuffer out = {0};
    if (sqlite3_step(s) == SQLITE_DONE) out = ret_str(token);
    else fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    sqlite3_finalize(s);
    leave(h);
    return out;
}

/* ---- writing events --------------------------------------------------------------------- */

typedef struct { char *path; int kind; int64_t i; double d; char *s; } Channel;
typedef struct { int ok; char ulid[27]; int64_t at; const char *code; char msg[200]; } Outcome;
static void audit(Storage *h, const char *grant, const char *op, const char *channel); /* in sharing.c */

/* One ChannelValueDto: the first value field that is set decides the kind. */
static void r_channel(Rd *r, Channel *c) {
    c->path = r_str(r);
    c->kind = -1;
    for (int k = 0; k < 5; k++) {
        if (!r_i8(r)) continue;
        Channel v = {0};
        uint64_t u;
        if (k == 0) u = r_i64(r), memcpy(&v.d, &u, 8);
        else if (k == 3) v.s = r_str(r);
        else v.i = k == 1 ? r_i64(r) : k == 2 ? r_i8(r) != 0 : r_i32(r);
        if (c->kind >= 0) { free(v.s); continue; }
        c->kind = k;
        c->i = v.i;
        c->d = v.d;
        c->s = v.s;
    }
}

/* Reads one EventInputDto and writes it with its channels, or leaves the store as it was and
 * says why in o. The columns follow the DTO's field order, channels aside. */
static void put_one(Storage *h, sqlite3_stmt *ins, sqlite3_stmt *ins_ch, Rd *r, Outcome *o) {
    sqlite3_reset(ins);
    sqlite3_clear_bindings(ins);
    r_bind(r, ins, 1, "lLIS");
    char *type = r_str(r);
    int n = r_count(r);
    Channel *ch = calloc(n + 1, sizeof *ch);
    for (int i = 0; i < n; i++) r_channel(r, &ch[i]);
    r_bind(r, ins, 6, "SSSSSSBSSS");
    sqlite3_bind_text(ins, 5, type, -1, SQLITE_STATIC);
    new_ulid(o->ulid);
    sqlite3_bind_text(ins, 16, o->ulid, -1, SQLITE_STATIC);
    o->code = "INVALID_ARGUMENT";
    if (!*type) snprintf(o->msg, sizeof o->msg, "event type must not be empty");
    for (int i = 0; i < n && !*o->msg; i++)
        if (!*ch[i].path || ch[i].kind < 0)
            snprintf(o->msg, sizeof o->msg, "channel '%s' of %s needs a path and a value", ch[i].path, type);
    if (!*o->msg) {
        exec(h, "SAVEPOINT one");
        int rc = sqlite3_step(ins);
        int64_t id = sqlite3_last_insert_rowid(h->db);
        for (int i = 0; i < n && rc == SQLITE_DONE; i++) {
            Channel *c = &ch[i];
            sqlite3_reset(ins_ch);
            sqlite3_bind_int64(ins_ch, 1, id);
            sqlite3_bind_text(ins_ch, 2, c->path, -1, SQLITE_STATIC);
            sqlite3_bind_int(ins_ch, 3, c->kind);
            if (c->kind == 0) sqlite3_bind_double(ins_ch, 4, c->d);
            else if (c->kind == 3) sqlite3_bind_text(ins_ch, 4, c->s, -1, SQLITE_STATIC);
            else sqlite3_bind_int64(ins_ch, 4, c->i);
            rc = sqlite3_step(ins_ch);
        }
        if (rc != SQLITE_DONE)
            o->code = "STORAGE", snprintf(o->msg, sizeof o->msg, "%s", sqlite3_errmsg(h->db));
        exec(h, rc == SQLITE_DONE ? "RELEASE one" : "ROLLBACK TO one; RELEASE one");
    }
    o->ok = !*o->msg;
    if (o->ok) audit(h, NULL, "write", type);
    o->at = now_ms();
    for (int i = 0; i < n; i++) free(ch[i].path), free(ch[i].s);
    free(ch);
    free(type);
}

static void w_outcome(Wr *w, const Outcome *o) {
    if (o->ok) w_i32(w, 1), w_str(w, o->ulid), w_i64(w, o->at);
    else w_i32(w, 3), w_str(w, o->code), w_str(w, o->msg);
}

#define INSERT_EVENT \
    "INSERT INTO events(timestamp_ms, duration_ms, tz_offset_minutes, tz_name, event_type," \
    " device_id, app_name, app_version, source, source_id, notes, top_level, payload_json," \
    " correlation_id, input_unit, ulid) VALUES(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11," \
    " COALESCE(?12, 1), ?13, ?14, ?15, ?16)"
#define INSERT_CHANNEL "INSERT INTO channel_values VALUES(?1, ?2, ?3, ?4)"

/* One event (seq 0) or a sequence of them, in one transaction. Atomic: one refused event
 * undoes the others, which then report ROLLED_BACK. */
static RustBuffer put(void *p, RustBuffer in, int seq, int atomic, RustCallStatus *st) {
    Storage *h = enter(p);
    Rd r = rd(in);
    int n = seq ? r_count(&r) : 1, failed = 0;
    Outcome *out = calloc(n + 1, sizeof *out);
    sqlite3_stmt *ins = prep(h, INSERT_EVENT), *ins_ch = prep(h, INSERT_CHANNEL);
    exec(h, "BEGIN");
    for (int i = 0; i < n && !r.bad; i++) put_one(h, ins, ins_ch, &r, &out[i]), failed |= !out[i].ok;
    Wr w = {0};
    if (r.bad || r.p != r.end) {
        exec(h, "ROLLBACK");
        fail(st, INVALID_ARGUMENT, "malformed event input");
    } else {
        exec(h, atomic && failed ? "ROLLBACK" : "COMMIT");
        if (seq) w_i32(&w, n);
        for (int i = 0; i < n; i++) {
            if (atomic && failed && out[i].ok)
                out[i] = (Outcome){0, "", 0, "ROLLED_BACK",
                                   "not written: another event of this atomic write was refused"};
            w_outcome(&w, &out[i]);
        }
    }
    sqlite3_finalize(ins);
    sqlite3_finalize(ins_ch);
    free(out);
    free(in.data);
    leave(h);
    return w_done(&w);
}
RustBuffer METHOD(put_event)(void *h, RustBuffer in, RustCallStatus *st) { return put(h, in, 0, 1, st); }
RustBuffer METHOD(put_events)(void *h, RustBuffer in, int8_t atomic, RustCallStatus *st) {
    return put(h, in, 1, atomic, st);
}
RustBuffer METHOD(put_event_batch)(void *h, RustBuffer in, RustCallStatus *st) {
    return put(h, in, 1, 1, st);
}

typedef void RowMore(Storage *h, Wr *w, sqlite3_stmt *s);

/* The rows of s as a sequence: per row the columns in spec (as w_cols), then what more adds. */
static int w_rows(Storage *h, Wr *w, sqlite3_stmt *s, const char *spec, RowMore *more) {
    Wr rows = {0};
    int n = 0, rc;
    while ((rc = sqlite3_step(s)) == SQLITE_ROW) {
        n++;
        w_cols(&rows, s, 0, spec);
        if (more) more(h, &rows, s);
    }
    w_i32(w, n);
    w_raw(w, rows.d, rows.len);
    free(rows.d);
    return rc == SQLITE_DONE;
}
static RustBuffer listing(Storage *h, sqlite3_stmt *s, const char *spec, RowMore *more, RustCallStatus *st) {
    Wr w = {0};
    if (!w_rows(h, &w, s, spec, more)) fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    sqlite3_finalize(s);
    leave(h);
    return w_done(&w);
}

/* ---- reading events --------------------------------------------------------------------- */

/* Reads an EventFilterDto and prepares "<head> FROM events WHERE <filter> <tail>"; the limit
 * (-1 for none) is parameter ?5. Deleted events never match. */
static sqlite3_stmt *filtered(Storage *h, RustBuffer in, const char *head, const char *tail) {
    Rd r = rd(in);
    int has_from = r_i8(&r);
    int64_t from = has_from ? r_i64(&r) : 0;
    int has_to = r_i8(&r);
    int64_t to = has_to ? r_i64(&r) : 0;
    int n;
    char **types = r_strs(&r, &n);
    int top_level_only = r_i8(&r), superseded = r_i8(&r), has_limit = r_i8(&r);
    int64_t limit = has_limit ? r_i64(&r) : -1;
    char *sql = malloc(strlen(head) + strlen(tail) + 400 + 12 * n);
    sprintf(sql, "%s FROM events WHERE deleted_at_ms IS NULL AND (?1 IS NULL OR timestamp_ms >= ?1)"
        " AND (?2 IS NULL OR timestamp_ms <= ?2) AND (?3 = 0 OR top_level = 1)"
        " AND (?4 OR superseded_by IS NULL)", head);
    sql_types(sql, 6, n);
    strcat(strcat(sql, " "), tail);
    sqlite3_stmt *s = prep(h, sql);
    if (has_from) sqlite3_bind_int64(s, 1, from);
    if (has_to) sqlite3_bind_int64(s, 2, to);
    sqlite3_bind_int(s, 3, top_level_only);
    sqlite3_bind_int(s, 4, superseded);
    sqlite3_bind_int64(s, 5, limit);
    for (int i = 0; i < n; i++) sqlite3_bind_text(s, 6 + i, types[i], -1, free), types[i] = NULL;
    free(types);
    free(sql);
    free(in.data);
    return s;
}

/* Writes one channel_values row (path, kind, value) as a ChannelValueDto. */
static void w_channel(Wr *w, sqlite3_stmt *s) {
    int kind = sqlite3_column_int(s, 1);
    w_cols(w, s, 0, "s");
    for (int k = 0; k < 5; k++) {
        w_i8(w, k == kind);
        if (k == kind) w_cols(w, s, 2, (const char *[]){"d", "l", "b", "s", "i"}[k]);
    }
}

/* Newest first; each EventDto carries its channels in the order they were written. */
RustBuffer METHOD(query_events)(void *p, RustBuffer filter, RustCallStatus *st) {
    Storage *h = enter(p);
    sqlite3_stmt *s = filtered(h, filter, "SELECT id, ulid, timestamp_ms, duration_ms, event_type,"
        " notes, source, deleted_at_ms, top_level, payload_json, correlation_id",
        "ORDER BY timestamp_ms DESC, id DESC LIMIT ?5");
    sqlite3_stmt *cs = prep(h, "SELECT path, kind, value FROM channel_values WHERE event_id = ?1 ORDER BY rowid");
    Wr w = {0}, rows = {0};
    int n = 0, rc;
    while ((rc = sqlite3_step(s)) == SQLITE_ROW) {
        n++;
        w_cols(&rows, s, 0, "-slLs");
        Wr chans = {0};
        int nc = 0;
        sqlite3_reset(cs);
        sqlite3_bind_int64(cs, 1, sqlite3_column_int64(s, 0));
        while (sqlite3_step(cs) == SQLITE_ROW) nc++, w_channel(&chans, cs);
        w_i32(&rows, nc);
        w_raw(&rows, chans.d, chans.len);
        free(chans.d);
        w_cols(&rows, s, 5, "SSLbSS");
    }
    if (rc != SQLITE_DONE) fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    w_i32(&w, n);
    w_raw(&w, rows.d, rows.len);
    free(rows.d);
    sqlite3_finalize(s);
    sqlite3_finalize(cs);
    audit(h, NULL, "query", NULL);
    leave(h);
    return w_done(&w);
}

static int64_t count(void *p, RustBuffer filter, const char *what, RustCallStatus *st) {
    Storage *h = enter(p);
    sqlite3_stmt *s = filtered(h, filter, what, "");
    int64_t n = sqlite3_step(s) == SQLITE_ROW ? sqlite3_column_int64(s, 0) : -1;
    if (n < 0) fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    sqlite3_finalize(s);
    leave(h);
    return n;
}
int64_t METHOD(count_events)(void *h, RustBuffer f, RustCallStatus *st) {
    return count(h, f, "SELECT COUNT(*)", st);
}
int64_t METHOD(count_sources)(void *h, RustBuffer f, RustCallStatus *st) {
    return count(h, f, "SELECT COUNT(DISTINCT source)", st);
}

RustBuffer METHOD(list_event_types)(void *p, RustBuffer filter, RustCallStatus *st) {
    Storage *h = enter(p);
    return listing(h, filtered(h, filter, "SELECT event_type, COUNT(*)", "GROUP BY event_type ORDER BY event_type"), "sl",
                   NULL, st);
}

/* The (event type, channel path) pairs in the store. A "value" channel stands for its event
 * type, split at the last dot ("body.weight" -> "body" + "weight"); any other path is named
 * under the event type. Event types written only as payload descriptors are containers. */
static void w_channel_info(Storage *h, Wr *w, sqlite3_stmt *s) {
    const char *type = (const char *)sqlite3_column_text(s, 0);
    const char *path = (const char *)sqlite3_column_text(s, 1);
    const char *dot = strrchr(type, '.');
    char *ns = strdup(type);
    if (!strcmp(path, "value") && dot) ns[dot - type] = 0, path = dot + 1;
    w_str(w, ns);
    w_str(w, path);
    w_i8(w, sqlite3_column_type(s, 2) != SQLITE_NULL);
    if (sqlite3_column_type(s, 2) != SQLITE_NULL) w_str(w, KIND_NAMES[sqlite3_column_int(s, 2)]);
    w_cols(w, s, 3, "S");
    w_str(w, "general");
    w_cols(w, s, 4, "b");
    free(ns);
}
RustBuffer METHOD(list_channels)(void *p, RustCallStatus *st) {
    Storage *h = enter(p);
    sqlite3_stmt *s = prep(h,
        "SELECT e.event_type, c.path, c.kind, MAX(e.input_unit), 0 FROM channel_values c"
        " JOIN events e ON e.id = c.event_id WHERE e.deleted_at_ms IS NULL GROUP BY 1, 2"
        " UNION ALL SELECT event_type, 'value', NULL, NULL, 1 FROM events e"
        " WHERE deleted_at_ms IS NULL AND payload_json IS NOT NULL"
        " AND NOT EXISTS (SELECT 1 FROM channel_values WHERE event_id = e.id) GROUP BY 1 ORDER BY 1, 2");
    return listing(h, s, "", w_channel_info, st);
}

/* ---- retention -------------------------------------------------------------------------- */

static int64_t changes(Storage *h, sqlite3_stmt *s, RustCallStatus *st) {
    int64_t n = sqlite3_step(s) == SQLITE_DONE ? sqlite3_changes(h->db) : -1;
    if (n < 0) fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    sqlite3_finalize(s);
    leave(h);
    return n;
}

/* Marks events older than the cutoff deleted; they stay in the file but no query sees them. */
int64_t METHOD(soft_delete_events_before)(void *p, int64_t cutoff, RustCallStatus *st) {
    Storage *h = enter(p);
    sqlite3_stmt *s = prep(h, "UPDATE events SET deleted_at_ms = ?2"
                              " WHERE timestamp_ms < ?1 AND deleted_at_ms IS NULL");
    sqlite3_bind_int64(s, 1, cutoff);
    sqlite3_bind_int64(s, 2, now_ms());
    return changes(h, s, st);
}

/* Removes the events in [from, to] (of the given types, or all), their channels and blobs. */
int64_t METHOD(hard_delete_events_in_range)(void *p, int64_t from, int64_t to, RustBuffer types_buf,
                                            RustCallStatus *st) {
    Storage *h = enter(p);
    Rd r = rd(types_buf);
    int n;
    char **types = r_strs(&r, &n), *sql = malloc(100 + 12 * n);
    strcpy(sql, "DELETE FROM events WHERE timestamp_ms BETWEEN ?1 AND ?2");
    sql_types(sql, 3, n);
    sqlite3_stmt *s = prep(h, sql);
    sqlite3_bind_int64(s, 1, from);
    sqlite3_bind_int64(s, 2, to);
    bind_strs(s, 3, types);
    int64_t deleted = changes(h, s, st);
    free_strs(types);
    free(sql);
    free(types_buf.data);
    return deleted;
}

/* ---- export, blobs, emergency config ---------------------------------------------------- */

/* Adds each non-NULL column of the current row (from column first on) under its name. */
static void json_row(cJSON *o, sqlite3_stmt *s, int first) {
    for (int c = first; c < sqlite3_column_count(s); c++) {
        const char *name = sqlite3_column_name(s, c);
        switch (sqlite3_column_type(s, c)) {
        case SQLITE_INTEGER:
        case SQLITE_FLOAT: cJSON_AddNumberToObject(o, name, sqlite3_column_double(s, c)); break;
        case SQLITE_TEXT: cJSON_AddStringToObject(o, name, (const char *)sqlite3_column_text(s, c)); break;
        case SQLITE_BLOB: {
            int len = sqlite3_column_bytes(s, c);
            char *b64 = malloc(4 * (len / 3 + 1) + 1);
            EVP_EncodeBlock((unsigned char *)b64, sqlite3_column_blob(s, c), len);
            cJSON_AddStringToObject(o, name, b64);
            free(b64);
        }
        }
    }
}

/* The value of a channel row (path, kind, value) as JSON: text, bool or number. */
static cJSON *json_value(sqlite3_stmt *s) {
    int kind = sqlite3_column_int(s, 1);
    return kind == 3 ? cJSON_CreateString((const char *)sqlite3_column_text(s, 2))
           : kind == 2 ? cJSON_CreateBool(sqlite3_column_int(s, 2)) : cJSON_CreateNumber(sqlite3_column_double(s, 2));
}

/* The whole store as one JSON document: every event with its channels and attachments. */
RustBuffer METHOD(export_all)(void *p, RustCallStatus *st) {
    Storage *h = enter(p);
    cJSON *doc = cJSON_CreateObject(), *events = cJSON_CreateArray();
    char *user = sql_text(h, "SELECT value FROM meta WHERE key = ?1", "user_ulid");
    char *cfg = sql_text(h, "SELECT value FROM meta WHERE key = ?1", "emergency_config");
    cJSON_AddStringToObject(doc, "format", "ohd-export");
    cJSON_AddStringToObject(doc, "format_version", "1");
    cJSON_AddStringToObject(doc, "user_ulid", user ? user : "");
    cJSON_AddNumberToObject(doc, "exported_at_ms", now_ms());
    if (cfg) cJSON_AddItemToObject(doc, "emergency_config", cJSON_Parse(cfg));
    cJSON_AddItemToObject(doc, "events", events);
    sqlite3_stmt *s = prep(h, "SELECT * FROM events ORDER BY timestamp_ms, id");
    sqlite3_stmt *cs = prep(h, "SELECT path, kind, value FROM channel_values WHERE event_id = ?1 ORDER BY rowid");
    sqlite3_stmt *bs = prep(h, "SELECT ulid, sha256, filename, mime_type, data FROM blobs WHERE event_id = ?1");
    int rc;
    while ((rc = sqlite3_step(s)) == SQLITE_ROW) {
        cJSON *ev = cJSON_CreateObject(), *chans = cJSON_AddArrayToObject(ev, "channels");
        cJSON *blobs = cJSON_AddArrayToObject(ev, "attachments");
        json_row(ev, s, 1);
        sqlite3_reset(cs);
        sqlite3_bind_int64(cs, 1, sqlite3_column_int64(s, 0));
        while (sqlite3_step(cs) == SQLITE_ROW) {
            cJSON *c = cJSON_CreateObject();
            cJSON_AddStringToObject(c, "path", (const char *)sqlite3_column_text(cs, 0));
            cJSON_AddStringToObject(c, "type", KIND_NAMES[sqlite3_column_int(cs, 1)]);
            cJSON_AddItemToObject(c, "value", json_value(cs));
            cJSON_AddItemToArray(chans, c);
        }
        sqlite3_reset(bs);
        sqlite3_bind_int64(bs, 1, sqlite3_column_int64(s, 0));
        while (sqlite3_step(bs) == SQLITE_ROW) {
            cJSON *b = cJSON_CreateObject();
            json_row(b, bs, 0);
            cJSON_AddItemToArray(blobs, b);
        }
        cJSON_AddItemToArray(events, ev);
    }
    Wr w = {0};
    if (rc != SQLITE_DONE) fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    else {
        char *json = cJSON_PrintUnformatted(doc);
        w_i32(&w, strlen(json));
        w_raw(&w, json, strlen(json));
        free(json);
    }
    sqlite3_finalize(s);
    sqlite3_finalize(cs);
    sqlite3_finalize(bs);
    cJSON_Delete(doc);
    free(user);
    free(cfg);
    leave(h);
    return w_done(&w);
}

/* Stores the bytes as a blob of the live event: 1 when stored, 0 when there is no such event,
 * -1 when the store fails. */
static int add_blob(Storage *h, const char *event, const char *filename, const char *mime,
                    const uint8_t *data, int len, char ulid[27], char sha[65]) {
    uint8_t digest[32];
    SHA256(data, len, digest);
    hex(digest, 32, sha);
    new_ulid(ulid);
    sqlite3_stmt *s = prep(h, "INSERT INTO blobs SELECT ?1, id, ?2, ?3, ?4, ?5 FROM events"
                              " WHERE ulid = ?6 AND deleted_at_ms IS NULL");
    sqlite3_bind_text(s, 1, ulid, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 2, sha, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 3, filename, -1, SQLITE_STATIC);
    sqlite3_bind_text(s, 4, mime, -1, SQLITE_STATIC);
    sqlite3_bind_blob(s, 5, data, len, SQLITE_STATIC);
    sqlite3_bind_text(s, 6, event, -1, SQLITE_STATIC);
    int rc = sqlite3_step(s) != SQLITE_DONE ? -1 : sqlite3_changes(h->db) > 0;
    sqlite3_finalize(s);
    return rc;
}

RustBuffer METHOD(attach_blob)(void *p, RustBuffer event_buf, RustBuffer filename_buf, RustBuffer mime_buf,
                               RustBuffer data_buf, RustCallStatus *st) {
    Storage *h = enter(p);
    char *event = arg_str(event_buf), ulid[27], sha[65];
    Rd fr = rd(filename_buf), mr = rd(mime_buf), dr = rd(data_buf);
    char *filename = r_optstr(&fr), *mime = r_optstr(&mr);
    int len = r_count(&dr), rc = add_blob(h, event, filename, mime, dr.p, len, ulid, sha);
    Wr w = {0};
    if (rc < 0) fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    else if (!rc) fail(st, NOT_FOUND, "no event %s", event);
    else {
        w_str(&w, ulid);
        w_str(&w, sha);
        w_i64(&w, len);
        w_i8(&w, filename != NULL);
        if (filename) w_str(&w, filename);
    }
    free(event), free(filename), free(mime);
    free(filename_buf.data), free(mime_buf.data), free(data_buf.data);
    leave(h);
    return w_done(&w);
}

/* EmergencyConfigDto fields in order, with their JSON names: b bool, s text, i i32, a texts. */
static const struct { const char *name; char type; } EMERGENCY[] = {
    {"enabled", 'b'}, {"ble_beacon", 'b'}, {"approval_policy", 's'}, {"approval_timeout_seconds", 'i'},
    {"default_on_timeout", 's'}, {"history_window_hours", 'i'}, {"trust_roots_pem", 'a'}};
#define EMERGENCY_FIELDS (int)(sizeof EMERGENCY / sizeof *EMERGENCY)

/* Kept as JSON under meta 'emergency_config'; absent until first set (NotFound). */
RustBuffer METHOD(get_emergency_config)(void *p, RustCallStatus *st) {
    Storage *h = enter(p);
    char *text = sql_text(h, "SELECT value FROM meta WHERE key = ?1", "emergency_config");
    cJSON *cfg = text ? cJSON_Parse(text) : NULL;
    Wr w = {0};
    if (!cfg) fail(st, NOT_FOUND, "no emergency config stored");
    for (int i = 0; cfg && i < EMERGENCY_FIELDS; i++) {
        cJSON *v = cJSON_GetObjectItem(cfg, EMERGENCY[i].name), *item;
        switch (EMERGENCY[i].type) {
        case 'b': w_i8(&w, cJSON_IsTrue(v)); break;
        case 'i': w_i32(&w, v ? v->valueint : 0); break;
        case 's': w_str(&w, cJSON_IsString(v) ? v->valuestring : ""); break;
        case 'a':
            w_i32(&w, cJSON_GetArraySize(v));
            cJSON_ArrayForEach(item, v) w_str(&w, item->valuestring);
        }
    }
    cJSON_Delete(cfg);
    free(text);
    leave(h);
    return w_done(&w);
}

void METHOD(set_emergency_config)(void *p, RustBuffer in, RustCallStatus *st) {
    Storage *h = enter(p);
    Rd r = rd(in);
    cJSON *cfg = cJSON_CreateObject();
    for (int i = 0; i < EMERGENCY_FIELDS; i++) {
        const char *name = EMERGENCY[i].name;
        char *s, **v;
        int n;
        switch (EMERGENCY[i].type) {
        case 'b': cJSON_AddBoolToObject(cfg, name, r_i8(&r)); break;
        case 'i': cJSON_AddNumberToObject(cfg, name, r_i32(&r)); break;
        case 's': cJSON_AddStringToObject(cfg, name, s = r_str(&r)); free(s); break;
        case 'a':
            v = r_strs(&r, &n);
            cJSON_AddItemToObject(cfg, name, cJSON_CreateStringArray((const char *const *)v, n));
            free_strs(v);
        }
    }
    char *json = cJSON_PrintUnformatted(cfg);
    sqlite3_stmt *s = prep(h, "INSERT OR REPLACE INTO meta VALUES('emergency_config', ?1)");
    sqlite3_bind_text(s, 1, json, -1, SQLITE_STATIC);
    if (r.bad || r.p != r.end) fail(st, INVALID_ARGUMENT, "malformed emergency config");
    else if (sqlite3_step(s) != SQLITE_DONE) fail(st, STORAGE, "%s", sqlite3_errmsg(h->db));
    sqlite3_finalize(s);
    free(json);
    cJSON_Delete(cfg);
    free(in.data);
    leave(h);
}

#include "sharing.c"
#include "tools.c"
#include "remote.c"
#include "relay.c"
