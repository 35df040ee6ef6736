/*
 * Stand-in for the native shared memory library "pvcl_trap" that NativeBuffers loads: pools of
 * buffers in one POSIX shared memory object per key, guarded by a process-shared mutex.
 * Object layout: header, pool table, UUID slots, one owner per buffer (slot + 1, 0 when free),
 * then the pools' data, which grows as pools are added.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

int g_shm_err_ok = 0;
int g_shm_err_not_ready = 1;
int g_shm_err_entry_not_found = 2;
int g_shm_err_invalid = 3;
int g_shm_err_no_pool = 4;
int g_shm_err_other = 5;
int g_shm_err_timeout = 6;
int g_shm_err_invalid_version = 7;

#define UUID_LEN 37
#define ALIGN(n) (((n) + 63) & ~(int64_t)63)

typedef struct { int shm_error; int native_error; } shm_error;

typedef struct {
    int64_t pool_key, buf_id, buf_size;
    void *data;
} shm_buffer_data;

typedef struct {
    size_t pool_id, buffer_capacity, nb_buffers;
    int64_t empty_millis, nb_not_ready, nb_not_ready_threshold, nb_allocations, nb_deallocations;
} shm_exhausted_pool_stats;

struct pool {
    int64_t capacity, count, first, data_off, active;
    int64_t allocs, deallocs, not_ready, not_ready_th;
    int64_t empty_ns, empty_since;
    int exhausted;
};

struct header {
    pthread_mutex_t lock;
    int64_t max_pools, max_uuids, max_buffers, nb_pools, nb_buffers;
    int64_t uuids_off, owners_off, size;
    struct pool pools[];
};

struct mapping {
    void *base;
    size_t size;
    struct mapping *next;
};

/* a process's attachment, or a passing mapping for the calls that take a key */
struct shm {
    int fd;
    size_t size;
    struct header *hdr;
    struct mapping *old;   /* earlier mappings, kept while buffers handed out may point there */
    int64_t slot;
    char uuid[UUID_LEN];
};

static shm_error result(int code, int native)
{
    shm_error e = { code, native };
    return e;
}

static void shm_name(int key, char *name)
{
    sprintf(name, "/pvcl_trap_%d", key);
}

static int64_t now_ns(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000000LL + t.tv_nsec;
}

static char *uuid_at(struct header *hdr, int64_t slot)
{
    return (char *)hdr + hdr->uuids_off + slot * UUID_LEN;
}

static int64_t *owners(struct header *hdr)
{
    return (int64_t *)((char *)hdr + hdr->owners_off);
}

static int64_t find_uuid(struct header *hdr, const char *uuid)
{
    for (int64_t i = 0; i < hdr->max_uuids; i++)
        if (strncmp(uuid_at(hdr, i), uuid, UUID_LEN - 1) == 0)
            return i;
    return -1;
}

static void unmap(struct shm *h)
{
    while (h->old) {
        struct mapping *m = h->old;
        h->old = m->next;
        munmap(m->base, m->size);
        free(m);
    }
    munmap(h->hdr, h->size);
    close(h->fd);
}

/* locks, and maps the object again when pools were added since it was mapped */
static shm_error lock_map(struct shm *h)
{
    pthread_mutex_lock(&h->hdr->lock);
    if ((size_t)h->hdr->size > h->size) {
        struct mapping *m = malloc(sizeof *m);
        void *base = mmap(NULL, h->hdr->size, PROT_READ | PROT_WRITE, MAP_SHARED, h->fd, 0);
        if (base == MAP_FAILED || !m) {
            int e = errno;
            pthread_mutex_unlock(&h->hdr->lock);
            free(m);
            return result(g_shm_err_other, e);
        }
        m->base = h->hdr;
        m->size = h->size;
        m->next = h->old;
        h->old = m;
        h->hdr = base;
        h->size = h->hdr->size;
    }
    return result(g_shm_err_ok, 0);
}

/* maps the object of a key and locks it; on failure nothing stays mapped and h->hdr is NULL */
static shm_error open_key(int key, struct shm *h)
{
    char name[32];
    struct stat st;
    shm_error e;
    memset(h, 0, sizeof *h);
    h->slot = -1;
    shm_name(key, name);
    h->fd = shm_open(name, O_RDWR, 0);
    if (h->fd < 0)
        return result(errno == ENOENT ? g_shm_err_entry_not_found : g_shm_err_other, errno);
    if (fstat(h->fd, &st) < 0 ||
        (h->hdr = mmap(NULL, st.st_size, PROT_READ | PROT_WRITE, MAP_SHARED, h->fd, 0)) == MAP_FAILED) {
        int err = errno;
        close(h->fd);
        h->hdr = NULL;
        return result(g_shm_err_other, err);
    }
    h->size = st.st_size;
    e = lock_map(h);
    if (e.shm_error != g_shm_err_ok) {
        unmap(h);
        h->hdr = NULL;
    }
    return e;
}

/* lock_map for an attachment, which must still hold its UUID slot */
static shm_error enter(struct shm *h)
{
    shm_error e = lock_map(h);
    if (e.shm_error == g_shm_err_ok && strcmp(uuid_at(h->hdr, h->slot), h->uuid) != 0) {
        pthread_mutex_unlock(&h->hdr->lock);
        return result(g_shm_err_invalid, 0);
    }
    return e;
}

static shm_error leave(struct shm *h, int code)
{
    pthread_mutex_unlock(&h->hdr->lock);
    return result(code, 0);
}

static void free_buffer(struct pool *p, int64_t *owner)
{
    if (p->active == p->count)
        p->empty_ns += now_ns() - p->empty_since;
    *owner = 0;
    p->active--;
    p->deallocs++;
}

/* frees a slot and returns the buffers that it owns */
static void release_slot(struct header *hdr, int64_t slot)
{
    for (int64_t i = 0; i < hdr->nb_pools; i++) {
        struct pool *p = &hdr->pools[i];
        for (int64_t b = p->first; b < p->first + p->count; b++)
            if (owners(hdr)[b] == slot + 1)
                free_buffer(p, &owners(hdr)[b]);
    }
    memset(uuid_at(hdr, slot), 0, UUID_LEN);
}

shm_error as_shm_create(int key, int64_t nb_pools, int64_t nb_uuids, int64_t nb_buffers)
{
    char name[32];
    pthread_mutexattr_t attr;
    struct header *hdr;
    int64_t uuids_off = sizeof(struct header) + nb_pools * sizeof(struct pool);
    int64_t owners_off = ALIGN(uuids_off + nb_uuids * UUID_LEN);
    int64_t size = ALIGN(owners_off + nb_buffers * (int64_t)sizeof(int64_t));
    int fd, e;

    if (nb_pools < 0 || nb_uuids < 0 || nb_buffers < 0)
        return result(g_shm_err_invalid, 0);
    shm_name(key, name);
    fd = shm_open(name, O_RDWR | O_CREAT | O_EXCL, 0600);
    if (fd < 0)
        return result(g_shm_err_other, errno);
    if (ftruncate(fd, size) < 0 ||
        (hdr = mmap(NULL, size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0)) == MAP_FAILED) {
        e = errno;
        close(fd);
        shm_unlink(name);
        return result(g_shm_err_other, e);
    }
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_setpshared(&attr, PTHREAD_PROCESS_SHARED);
    pthread_mutex_init(&hdr->lock, &attr);
    pthread_mutexattr_destroy(&attr);
    hdr->max_pools = nb_pools;
    hdr->max_uuids = nb_uuids;
    hdr->max_buffers = nb_buffers;
    hdr->uuids_off = uuids_off;
    hdr->owners_off = owners_off;
    hdr->size = size;
    munmap(hdr, size);
    close(fd);
    return result(g_shm_err_ok, 0);
}

shm_error as_shm_destroy(int key)
{
    char name[32];
    shm_name(key, name);
    if (shm_unlink(name) < 0)
        return result(errno == ENOENT ? g_shm_err_entry_not_found : g_shm_err_other, errno);
    return result(g_shm_err_ok, 0);
}

shm_error as_shm_add_pool(int key, int64_t capacity, int64_t count)
{
    struct shm h;
    struct header *hdr;
    struct pool *p;
    shm_error e = open_key(key, &h);

    if (e.shm_error != g_shm_err_ok)
        return e;
    hdr = h.hdr;
    if (capacity <= 0 || count <= 0)
        e = result(g_shm_err_invalid, 0);
    else if (hdr->nb_pools == hdr->max_pools || hdr->nb_buffers + count > hdr->max_buffers)
        e = result(g_shm_err_no_pool, 0);
    else if (ftruncate(h.fd, hdr->size + ALIGN(capacity * count)) < 0)
        e = result(g_shm_err_other, errno);
    else {
        p = &hdr->pools[hdr->nb_pools++];
        p->capacity = capacity;
        p->count = count;
        p->first = hdr->nb_buffers;
        p->data_off = hdr->size;
        hdr->nb_buffers += count;
        hdr->size += ALIGN(capacity * count);
    }
    pthread_mutex_unlock(&hdr->lock);
    unmap(&h);
    return e;
}

shm_error as_shm_attach(int key, const char *uuid, void **out)
{
    struct shm *h = malloc(sizeof *h);
    int64_t slot;
    shm_error e;

    if (!h)
        return result(g_shm_err_other, ENOMEM);
    e = open_key(key, h);
    if (e.shm_error == g_shm_err_ok) {
        if (!uuid || !uuid[0] || find_uuid(h->hdr, uuid) >= 0)
            e = result(g_shm_err_invalid, 0);
        else if ((slot = find_uuid(h->hdr, "")) < 0)
            e = result(g_shm_err_no_pool, 0);
        else {
            h->slot = slot;
            strncpy(h->uuid, uuid, UUID_LEN - 1);
            strcpy(uuid_at(h->hdr, slot), h->uuid);
            *out = h;
        }
        pthread_mutex_unlock(&h->hdr->lock);
    }
    if (e.shm_error != g_shm_err_ok) {
        if (h->hdr)
            unmap(h);
        free(h);
    }
    return e;
}

shm_error as_shm_detach(struct shm *h)
{
    if (enter(h).shm_error == g_shm_err_ok) {
        release_slot(h->hdr, h->slot);
        pthread_mutex_unlock(&h->hdr->lock);
    }
    unmap(h);
    free(h);
    return result(g_shm_err_ok, 0);
}

shm_error as_shm_force_detach(int key, const char *uuid)
{
    struct shm h;
    int64_t slot;
    shm_error e = open_key(key, &h);

    if (e.shm_error != g_shm_err_ok)
        return e;
    if (!uuid[0] || (slot = find_uuid(h.hdr, uuid)) < 0)
        e = result(g_shm_err_entry_not_found, 0);
    else
        release_slot(h.hdr, slot);
    pthread_mutex_unlock(&h.hdr->lock);
    unmap(&h);
    return e;
}

/* fills the size and address in this attachment of the buffer buf->buf_id of p, and leaves */
static shm_error fill(struct shm *h, struct pool *p, shm_buffer_data *buf)
{
    buf->buf_size = p->capacity;
    buf->data = (char *)h->hdr + p->data_off + buf->buf_id * p->capacity;
    return leave(h, g_shm_err_ok);
}

static shm_error allocate(struct shm *h, int64_t size, int64_t min_free, int threshold,
                          shm_buffer_data *buf)
{
    struct header *hdr;
    struct pool *p = NULL;
    int64_t b;
    shm_error e = enter(h);

    if (e.shm_error != g_shm_err_ok)
        return e;
    hdr = h->hdr;
    for (int64_t i = 0; i < hdr->nb_pools; i++)
        if (hdr->pools[i].capacity >= size && (!p || hdr->pools[i].capacity < p->capacity))
            p = &hdr->pools[i];
    if (!p)
        return leave(h, g_shm_err_invalid);
    if (p->active == p->count || p->count - p->active < min_free) {
        if (threshold)
            p->not_ready_th++;
        else
            p->not_ready++;
        return leave(h, g_shm_err_not_ready);
    }
    for (b = p->first; owners(hdr)[b] != 0; b++)
        ;
    owners(hdr)[b] = h->slot + 1;
    p->allocs++;
    if (++p->active == p->count) {
        p->empty_since = now_ns();
        p->exhausted = 1;
    }
    buf->pool_key = p - hdr->pools;
    buf->buf_id = b - p->first;
    return fill(h, p, buf);
}

shm_error as_shm_allocate_buffer(struct shm *h, int64_t size, shm_buffer_data *buf)
{
    return allocate(h, size, 0, 0, buf);
}

shm_error as_shm_allocate_buffer_if_min_free(struct shm *h, int64_t size, int64_t min_free,
                                             shm_buffer_data *buf)
{
    return allocate(h, size, min_free, 1, buf);
}

/* enters and finds the allocated buffer that buf names, its owner in *owner */
static shm_error enter_buffer(struct shm *h, shm_buffer_data *buf, struct pool **p, int64_t **owner)
{
    shm_error e = enter(h);

    if (e.shm_error != g_shm_err_ok)
        return e;
    if (buf->pool_key < 0 || buf->pool_key >= h->hdr->nb_pools)
        return leave(h, g_shm_err_invalid);
    *p = &h->hdr->pools[buf->pool_key];
    if (buf->buf_id < 0 || buf->buf_id >= (*p)->count)
        return leave(h, g_shm_err_invalid);
    *owner = &owners(h->hdr)[(*p)->first + buf->buf_id];
    if (**owner == 0)
        return leave(h, g_shm_err_entry_not_found);
    return e;
}

shm_error as_shm_get_buffer(struct shm *h, shm_buffer_data *buf)
{
    struct pool *p;
    int64_t *owner;
    shm_error e = enter_buffer(h, buf, &p, &owner);

    if (e.shm_error != g_shm_err_ok)
        return e;
    return fill(h, p, buf);
}

shm_error as_shm_release_buffer(struct shm *h, shm_buffer_data *buf)
{
    struct pool *p;
    int64_t *owner;
    shm_error e = enter_buffer(h, buf, &p, &owner);

    if (e.shm_error != g_shm_err_ok)
        return e;
    if (*owner != h->slot + 1)
        return leave(h, g_shm_err_invalid);
    free_buffer(p, owner);
    return leave(h, g_shm_err_ok);
}

shm_error as_shm_change_buffer_ownership(struct shm *h, const char *uuid, shm_buffer_data *buf)
{
    struct pool *p;
    int64_t *owner, slot;
    shm_error e = enter_buffer(h, buf, &p, &owner);

    if (e.shm_error != g_shm_err_ok)
        return e;
    if (*owner != h->slot + 1)
        return leave(h, g_shm_err_invalid);
    if (!uuid || !uuid[0] || (slot = find_uuid(h->hdr, uuid)) < 0)
        return leave(h, g_shm_err_entry_not_found);
    *owner = slot + 1;
    return leave(h, g_shm_err_ok);
}

/* count of buffers, or of active ones, of the pool with exactly that capacity */
static shm_error pool_count(struct shm *h, int64_t capacity, int active, int64_t *out)
{
    shm_error e = enter(h);

    if (e.shm_error != g_shm_err_ok)
        return e;
    for (int64_t i = 0; i < h->hdr->nb_pools; i++)
        if (h->hdr->pools[i].capacity == capacity) {
            *out = active ? h->hdr->pools[i].active : h->hdr->pools[i].count;
            return leave(h, g_shm_err_ok);
        }
    return leave(h, g_shm_err_no_pool);
}

shm_error as_shm_get_max_active(struct shm *h, int64_t capacity, int64_t *out)
{
    return pool_count(h, capacity, 0, out);
}

shm_error as_shm_get_num_active(struct shm *h, int64_t capacity, int64_t *out)
{
    return pool_count(h, capacity, 1, out);
}

static int64_t empty_millis(struct pool *p)
{
    return (p->empty_ns + (p->active == p->count ? now_ns() - p->empty_since : 0)) / 1000000;
}

/* writes the diagnostics, or with stat the statistics, into a new string */
static shm_error describe(struct shm *h, int stat, char **out)
{
    struct header *hdr;
    size_t len;
    FILE *f;
    shm_error e = enter(h);

    if (e.shm_error != g_shm_err_ok)
        return e;
    hdr = h->hdr;
    f = open_memstream(out, &len);
    if (!f)
        return leave(h, g_shm_err_other);
    for (int64_t i = 0; i < hdr->nb_pools; i++) {
        struct pool *p = &hdr->pools[i];
        if (stat)
            fprintf(f, "pool %ld: capacity %ld, allocations %ld, deallocations %ld, not-ready %ld, "
                    "not-ready-with-threshold %ld, empty-millis %ld\n", (long)i, (long)p->capacity,
                    (long)p->allocs, (long)p->deallocs, (long)p->not_ready, (long)p->not_ready_th,
                    (long)empty_millis(p));
        else
            fprintf(f, "pool %ld: capacity %ld, buffers %ld, active %ld\n", (long)i,
                    (long)p->capacity, (long)p->count, (long)p->active);
    }
    for (int64_t s = 0; !stat && s < hdr->max_uuids; s++) {
        long owned = 0;
        if (!uuid_at(hdr, s)[0])
            continue;
        for (int64_t b = 0; b < hdr->nb_buffers; b++)
            owned += owners(hdr)[b] == s + 1;
        fprintf(f, "uuid %s: %ld buffers\n", uuid_at(hdr, s), owned);
    }
    fclose(f);
    return leave(h, g_shm_err_ok);
}

shm_error as_shm_diagnostics(struct shm *h, char **out)
{
    return describe(h, 0, out);
}

shm_error as_shm_dump_stat(struct shm *h, char **out)
{
    return describe(h, 1, out);
}

void as_shm_free_string(char *s)
{
    free(s);
}

shm_error as_shm_get_exhausted_pool_stats(struct shm *h, shm_exhausted_pool_stats **out,
                                          int64_t *nb)
{
    struct header *hdr;
    shm_exhausted_pool_stats *stats;
    shm_error e = enter(h);

    if (e.shm_error != g_shm_err_ok)
        return e;
    hdr = h->hdr;
    stats = calloc(hdr->nb_pools ? hdr->nb_pools : 1, sizeof *stats);
    if (!stats)
        return leave(h, g_shm_err_other);
    *nb = 0;
    for (int64_t i = 0; i < hdr->nb_pools; i++) {
        struct pool *p = &hdr->pools[i];
        shm_exhausted_pool_stats *s = &stats[*nb];
        if (!p->exhausted)
            continue;
        s->pool_id = i;
        s->buffer_capacity = p->capacity;
        s->nb_buffers = p->count;
        s->empty_millis = empty_millis(p);
        s->nb_not_ready = p->not_ready;
        s->nb_not_ready_threshold = p->not_ready_th;
        s->nb_allocations = p->allocs;
        s->nb_deallocations = p->deallocs;
        (*nb)++;
    }
    *out = stats;
    return leave(h, g_shm_err_ok);
}

void as_shm_free_exhausted_pool_stats(shm_exhausted_pool_stats *stats, int64_t nb)
{
    (void)nb;
    free(stats);
}
