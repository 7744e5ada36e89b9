/*
 * native-lib: the native methods of MainActivity. File names and information are handled here;
 * conversion and metadata are handed on to calibre's ebook-convert and ebook-meta, each run as a
 * child process with an argument list (no shell). Every int result is 0 on success.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_tool_interchange_ebookconverter_MainActivity_##name

extern char **environ;

/* Strings cross JNI as real UTF-8 through String.getBytes and new String(bytes, "UTF-8"). */
static char *from_jstring(JNIEnv *env, jstring text)
{
    if (text == NULL) {
        return strdup("");
    }
    jclass string_class = (*env)->GetObjectClass(env, text);
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
    jsize len = (*env)->GetArrayLength(env, bytes);
    char *result = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) result);
    result[len] = '\0';
    return result;
}

static jstring to_jstring(JNIEnv *env, const char *text)
{
    jsize len = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) text);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, string_class, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Growable text buffer. */
typedef struct {
    char *data;
    size_t len, cap;
} buffer;

static void buf_add(buffer *b, const char *text, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, text, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void buf_str(buffer *b, const char *text)
{
    buf_add(b, text, strlen(text));
}

static const char *file_ext(const char *name)
{
    const char *dot = strrchr(name, '.');
    return dot == NULL ? "" : dot + 1;
}

static void format_time(const char *path, char *out, size_t size)
{
    struct stat st;
    out[0] = '\0';
    if (stat(path, &st) == 0) {
        struct tm tm;
        localtime_r(&st.st_mtime, &tm);
        strftime(out, size, "%Y-%m-%d %H:%M", &tm);
    }
}

static int copy_path(const char *from, const char *to)
{
    FILE *in = fopen(from, "rb");
    if (in == NULL) {
        return -1;
    }
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    char block[65536];
    size_t n;
    int result = 0;
    while ((n = fread(block, 1, sizeof block, in)) > 0) {
        if (fwrite(block, 1, n, out) != n) {
            result = -1;
            break;
        }
    }
    if (ferror(in)) {
        result = -1;
    }
    fclose(in);
    if (fclose(out) != 0) {
        result = -1;
    }
    if (result != 0) {
        unlink(to);
    }
    return result;
}

static int move_path(const char *from, const char *to)
{
    if (rename(from, to) == 0) {
        return 0;
    }
    if (errno == EXDEV && copy_path(from, to) == 0) {
        unlink(from);
        return 0;
    }
    return -1;
}

/* Runs a program found on PATH with its output discarded; gives its exit status, -1 if none. */
static int run(char *const argv[])
{
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 1, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addopen(&actions, 2, "/dev/null", O_WRONLY, 0);
    pid_t pid;
    int status = -1;
    if (posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ) == 0) {
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
        }
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    }
    posix_spawn_file_actions_destroy(&actions);
    return status;
}

/* A fresh file name in the temp folder (which ends with '/'), with the given suffix. */
static char *temp_name(const char *temp, const char *suffix)
{
    size_t size = strlen(temp) + strlen(suffix) + 16;
    char *name = malloc(size);
    snprintf(name, size, "%sebookXXXXXX%s", temp, suffix);
    int fd = mkstemps(name, (int) strlen(suffix));
    if (fd >= 0) {
        close(fd);
    }
    return name;
}

JNIEXPORT jstring JNICALL FN(timeInfo)(JNIEnv *env, jclass cls, jstring path)
{
    char *p = from_jstring(env, path);
    char text[64];
    format_time(p, text, sizeof text);
    free(p);
    return to_jstring(env, text);
}

JNIEXPORT jstring JNICALL FN(fileInfo)(JNIEnv *env, jclass cls, jstring path)
{
    char *p = from_jstring(env, path);
    struct stat st;
    char text[128] = "";
    if (stat(p, &st) == 0) {
        double size = (double) st.st_size;
        int n;
        if (st.st_size < 1024) {
            n = snprintf(text, sizeof text, "%lld B\n", (long long) st.st_size);
        } else if (st.st_size < 1024 * 1024) {
            n = snprintf(text, sizeof text, "%.1f KB\n", size / 1024);
        } else {
            n = snprintf(text, sizeof text, "%.1f MB\n", size / (1024 * 1024));
        }
        format_time(p, text + n, sizeof text - n);
    }
    free(p);
    return to_jstring(env, text);
}

JNIEXPORT jint JNICALL FN(mkDir)(JNIEnv *env, jclass cls, jstring folder)
{
    char *p = from_jstring(env, folder);
    int result = p[0] == '\0' ? -1 : 0;
    for (char *slash = p + 1; result == 0; ++slash) {
        char saved = *slash;
        if (saved != '/' && saved != '\0') {
            continue;
        }
        *slash = '\0';
        if (mkdir(p, 0777) != 0 && errno != EEXIST) {
            result = -1;
        }
        *slash = saved;
        if (saved == '\0') {
            break;
        }
    }
    struct stat st;
    if (result == 0 && (stat(p, &st) != 0 || !S_ISDIR(st.st_mode))) {
        result = -1;
    }
    free(p);
    return result;
}

JNIEXPORT jstring JNICALL FN(lowerFile)(JNIEnv *env, jclass cls, jstring name)
{
    char *p = from_jstring(env, name);
    for (char *c = p; *c; ++c) {
        *c = (char) tolower((unsigned char) *c);
    }
    jstring result = to_jstring(env, p);
    free(p);
    return result;
}

JNIEXPORT jstring JNICALL FN(getFileExt)(JNIEnv *env, jclass cls, jstring name)
{
    char *p = from_jstring(env, name);
    jstring result = to_jstring(env, file_ext(p));
    free(p);
    return result;
}

static jstring change_ext_case(JNIEnv *env, jstring name, int upper, int whole_name)
{
    char *p = from_jstring(env, name);
    char *ext = (char *) file_ext(p);
    for (char *c = ext; *c; ++c) {
        *c = (char) (upper ? toupper((unsigned char) *c) : tolower((unsigned char) *c));
    }
    jstring result = to_jstring(env, whole_name ? p : ext);
    free(p);
    return result;
}

JNIEXPORT jstring JNICALL FN(lowerExt)(JNIEnv *env, jclass cls, jstring name)
{
    return change_ext_case(env, name, 0, 0);
}

JNIEXPORT jstring JNICALL FN(upperExt)(JNIEnv *env, jclass cls, jstring name)
{
    return change_ext_case(env, name, 1, 0);
}

JNIEXPORT jstring JNICALL FN(extToLower)(JNIEnv *env, jclass cls, jstring name)
{
    return change_ext_case(env, name, 0, 1);
}

/* Runs a two-path file operation on Java strings. */
static jint on_paths(JNIEnv *env, jstring from, jstring to, int (*operation)(const char *, const char *))
{
    char *in = from_jstring(env, from), *out = from_jstring(env, to);
    int result = operation(in, out);
    free(in);
    free(out);
    return result;
}

JNIEXPORT jint JNICALL FN(copyFile)(JNIEnv *env, jclass cls, jstring from, jstring to)
{
    return on_paths(env, from, to, copy_path);
}

JNIEXPORT jint JNICALL FN(renameFile)(JNIEnv *env, jclass cls, jstring from, jstring to)
{
    return on_paths(env, from, to, move_path);
}

/*
 * ebook-convert takes the formats from the file extensions. It writes no AZW or PRC, so those
 * are written as MOBI into the temp folder and moved to the output path.
 */
JNIEXPORT jint JNICALL FN(convertBook)(JNIEnv *env, jclass cls, jstring input, jstring output, jstring tempPath)
{
    char *in = from_jstring(env, input), *out = from_jstring(env, output), *temp = from_jstring(env, tempPath);
    const char *ext = file_ext(out);
    int as_mobi = strcasecmp(ext, "azw") == 0 || strcasecmp(ext, "prc") == 0;
    char *target = as_mobi ? temp_name(temp, ".mobi") : strdup(out);

    unlink(out);
    char *argv[] = {"ebook-convert", in, target, NULL};
    int result = run(argv);
    if (result == 0 && as_mobi) {
        result = move_path(target, out);
    }
    if (as_mobi) {
        unlink(target);
    }
    if (access(out, F_OK) != 0) {
        result = result != 0 ? result : -1;
    } else if (result != 0) {
        unlink(out);
    }
    free(in);
    free(out);
    free(temp);
    free(target);
    return result;
}

static void json_escaped(buffer *b, const char *text)
{
    for (const unsigned char *c = (const unsigned char *) text; *c; ++c) {
        char esc[8];
        if (*c == '"' || *c == '\\') {
            esc[0] = '\\';
            esc[1] = (char) *c;
            buf_add(b, esc, 2);
        } else if (*c == '\n') {
            buf_str(b, "\\n");
        } else if (*c == '\r') {
            buf_str(b, "\\r");
        } else if (*c == '\t') {
            buf_str(b, "\\t");
        } else if (*c < 0x20) {
            snprintf(esc, sizeof esc, "\\u%04x", *c);
            buf_str(b, esc);
        } else {
            buf_add(b, (const char *) c, 1);
        }
    }
}

static void put_utf8(buffer *b, unsigned long code)
{
    char out[4];
    size_t n;
    if (code < 0x80) {
        out[0] = (char) code;
        n = 1;
    } else if (code < 0x800) {
        out[0] = (char) (0xC0 | (code >> 6));
        out[1] = (char) (0x80 | (code & 0x3F));
        n = 2;
    } else if (code < 0x10000) {
        out[0] = (char) (0xE0 | (code >> 12));
        out[1] = (char) (0x80 | ((code >> 6) & 0x3F));
        out[2] = (char) (0x80 | (code & 0x3F));
        n = 3;
    } else {
        out[0] = (char) (0xF0 | (code >> 18));
        out[1] = (char) (0x80 | ((code >> 12) & 0x3F));
        out[2] = (char) (0x80 | ((code >> 6) & 0x3F));
        out[3] = (char) (0x80 | (code & 0x3F));
        n = 4;
    }
    buf_add(b, out, n);
}

/* XML text of one element, with its entities decoded. */
static void xml_text(buffer *b, const char *from, const char *to)
{
    static const char *names[][2] = {{"&amp;", "&"}, {"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&apos;", "'"}};
    while (from < to) {
        if (*from == '&') {
            int done = 0;
            for (size_t i = 0; i < sizeof names / sizeof names[0] && !done; ++i) {
                size_t n = strlen(names[i][0]);
                if (strncmp(from, names[i][0], n) == 0) {
                    buf_str(b, names[i][1]);
                    from += n;
                    done = 1;
                }
            }
            if (!done && from[1] == '#') {
                char *end;
                unsigned long code = from[2] == 'x' ? strtoul(from + 3, &end, 16) : strtoul(from + 2, &end, 10);
                if (*end == ';') {
                    put_utf8(b, code);
                    from = end + 1;
                    done = 1;
                }
            }
            if (done) {
                continue;
            }
        }
        buf_add(b, from, 1);
        ++from;
    }
}

/*
 * Collects the text of every <tag ...> element in the OPF's metadata whose start tag contains
 * attr (NULL for any), joined by separator.
 */
static void opf_field(buffer *b, const char *opf, const char *tag, const char *attr, const char *separator)
{
    size_t tag_len = strlen(tag);
    const char *at = opf;
    int count = 0;
    while ((at = strstr(at, tag)) != NULL) {
        const char *after = at + tag_len;
        at = after;
        if (at - tag_len == opf || at[-(long) tag_len - 1] != '<' || (*after != '>' && *after != ' ')) {
            continue;
        }
        const char *start_end = strchr(after, '>');
        if (start_end == NULL || start_end[-1] == '/') {
            continue;
        }
        buffer start = {0};
        buf_add(&start, after, start_end - after);
        int matches = attr == NULL || strcasestr(start.data, attr) != NULL;
        free(start.data);
        const char *close = strstr(start_end, "</");
        if (!matches || close == NULL) {
            continue;
        }
        if (count++ > 0) {
            buf_str(b, separator);
        }
        xml_text(b, start_end + 1, close);
    }
}

static char *read_file(const char *path)
{
    FILE *in = fopen(path, "rb");
    if (in == NULL) {
        return NULL;
    }
    buffer b = {0};
    char block[8192];
    size_t n;
    buf_str(&b, "");
    while ((n = fread(block, 1, sizeof block, in)) > 0) {
        buf_add(&b, block, n);
    }
    fclose(in);
    return b.data;
}

/*
 * ebook-meta writes the book's metadata as OPF and its cover to coverPath. The result is a JSON
 * array with one object: error_code "0", cover_flag and the eight fields, or a non-zero
 * error_code alone.
 */
JNIEXPORT jstring JNICALL FN(getMetaData)(JNIEnv *env, jclass cls, jstring filePath, jstring tempPath, jstring coverPath)
{
    char *file = from_jstring(env, filePath), *temp = from_jstring(env, tempPath), *cover = from_jstring(env, coverPath);
    char *opf_path = temp_name(temp, ".opf");
    size_t size = strlen(opf_path) + strlen(cover) + 32;
    char *to_opf = malloc(size), *get_cover = malloc(size);
    snprintf(to_opf, size, "--to-opf=%s", opf_path);
    snprintf(get_cover, size, "--get-cover=%s", cover);

    unlink(cover);
    char *argv[] = {"ebook-meta", file, to_opf, get_cover, NULL};
    int status = run(argv);
    char *opf = status == 0 ? read_file(opf_path) : NULL;
    unlink(opf_path);

    buffer json = {0};
    if (opf == NULL || strstr(opf, "<metadata") == NULL) {
        char text[64];
        snprintf(text, sizeof text, "[{\"error_code\":\"%d\"}]", status != 0 ? status : -1);
        buf_str(&json, text);
    } else {
        struct stat st;
        int has_cover = stat(cover, &st) == 0 && st.st_size > 0;
        buf_str(&json, "[{\"error_code\":\"0\",\"cover_flag\":\"");
        buf_str(&json, has_cover ? "1" : "0");
        buf_str(&json, "\"");
        static const char *fields[][4] = {
            {"title", "dc:title", NULL, ""},
            {"creator", "dc:creator", "role=\"aut\"", " & "},
            {"identifier_ISBN", "dc:identifier", "scheme=\"ISBN\"", ""},
            {"identifier_ASIN", "dc:identifier", "ASIN\"", ""},
            {"date_publication", "dc:date", NULL, ""},
            {"language", "dc:language", NULL, ", "},
            {"publisher", "dc:publisher", NULL, ""},
            {"description", "dc:description", NULL, "\n"},
        };
        for (size_t i = 0; i < sizeof fields / sizeof fields[0]; ++i) {
            buffer value = {0};
            buf_str(&value, "");
            opf_field(&value, opf, fields[i][1], fields[i][2], fields[i][3]);
            buf_str(&json, ",\"");
            buf_str(&json, fields[i][0]);
            buf_str(&json, "\":\"");
            json_escaped(&json, value.data);
            buf_str(&json, "\"");
            free(value.data);
        }
        buf_str(&json, "}]");
    }

    jstring result = to_jstring(env, json.data);
    free(json.data);
    free(opf);
    free(file);
    free(temp);
    free(cover);
    free(opf_path);
    free(to_opf);
    free(get_cover);
    return result;
}

/*
 * Reads one string value of the flat JSON object that MetaActivity builds, its values escaped as
 * JSON strings. A bare quote ends a value only when a comma or the closing brace follows it; raw
 * line breaks are kept. After the escapes are decoded, a backslash-n that is left is a line break.
 */
static char *json_value(const char *json, const char *key)
{
    buffer pattern = {0};
    buf_str(&pattern, "\"");
    buf_str(&pattern, key);
    buf_str(&pattern, "\"");
    const char *at = strstr(json, pattern.data);
    free(pattern.data);
    buffer value = {0};
    buf_str(&value, "");
    if (at == NULL) {
        return value.data;
    }
    at = strchr(at + strlen(key) + 2, ':');
    at = at == NULL ? NULL : strchr(at, '"');
    if (at == NULL) {
        return value.data;
    }
    for (const char *c = at + 1; *c; ++c) {
        if (*c == '"') {
            const char *next = c + 1;
            while (*next == ' ' || *next == '\t' || *next == '\r' || *next == '\n') {
                ++next;
            }
            if (*next == ',' || *next == '}' || *next == '\0') {
                break;
            }
            buf_add(&value, c, 1);
        } else if (*c == '\\' && c[1] != '\0') {
            ++c;
            switch (*c) {
                case 'n': buf_str(&value, "\n"); break;
                case 'r': buf_str(&value, "\r"); break;
                case 't': buf_str(&value, "\t"); break;
                case 'b': buf_str(&value, "\b"); break;
                case 'f': buf_str(&value, "\f"); break;
                case 'u': {
                    char hex[5] = {0};
                    strncpy(hex, c + 1, 4);
                    if (strlen(hex) == 4) {
                        put_utf8(&value, strtoul(hex, NULL, 16));
                        c += 4;
                    }
                    break;
                }
                default: buf_add(&value, c, 1); break;
            }
        } else {
            buf_add(&value, c, 1);
        }
    }
    buffer lines = {0};
    buf_str(&lines, "");
    for (const char *c = value.data; *c; ++c) {
        if (c[0] == '\\' && c[1] == 'n') {
            buf_str(&lines, "\n");
            ++c;
        } else {
            buf_add(&lines, c, 1);
        }
    }
    free(value.data);
    return lines.data;
}

/* Writes the eight fields with ebook-meta; an empty date is left as it is. */
JNIEXPORT jint JNICALL FN(setMetaData)(JNIEnv *env, jclass cls, jstring filePath, jstring tempPath, jstring jsonData)
{
    char *file = from_jstring(env, filePath), *json = from_jstring(env, jsonData);
    static const char *keys[][2] = {
        {"title", "--title"}, {"creator", "--authors"}, {"identifier_ISBN", "--isbn"},
        {"identifier_ASIN", "--identifier"}, {"date_publication", "--date"}, {"language", "--language"},
        {"publisher", "--publisher"}, {"description", "--comments"},
    };
    char *argv[2 + 2 * 8 + 1];
    char *values[8];
    int argc = 0;
    argv[argc++] = "ebook-meta";
    argv[argc++] = file;
    for (int i = 0; i < 8; ++i) {
        values[i] = json_value(json, keys[i][0]);
        if (strcmp(keys[i][0], "identifier_ASIN") == 0) {
            char *asin = malloc(strlen(values[i]) + 16);
            sprintf(asin, "mobi-asin:%s", values[i]);
            free(values[i]);
            values[i] = asin;
        }
        if (strcmp(keys[i][0], "date_publication") == 0 && values[i][0] == '\0') {
            continue;
        }
        argv[argc++] = (char *) keys[i][1];
        argv[argc++] = values[i];
    }
    argv[argc] = NULL;
    int result = run(argv);
    for (int i = 0; i < 8; ++i) {
        free(values[i]);
    }
    free(file);
    free(json);
    return result;
}
