/*
 * Stand-in for the native server library that LSThread loads over JNI. The real library is the
 * host program's side and cannot be had here; this plain replacement only lets the Java code run:
 * - JNI_login checks the name and password against the file named by LS_USERS_FILE
 *   (one "name:password" a line) and returns 0 for a listed pair, 1 otherwise.
 * - JNI_logout reports the client, as "logout <clientID>", to the file named by LS_STUB_REPORT
 *   (standard output when unset).
 * - LS_sendClientStringMsgToServer queues header and body; LS_pumpMessages hands every queued
 *   pair back, unchanged, through LSThread.LS_notifyServerMsg.
 * - LSUploadInterf.JNI_access is the POSIX access() check of the path.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

struct message
{
    char *header;
    char *body;
    struct message *next;
};

static pthread_mutex_t queueLock = PTHREAD_MUTEX_INITIALIZER;
static struct message *queueHead = NULL;
static struct message *queueTail = NULL;

static char *copyString(JNIEnv *env, jstring in)
{
    const char *chars = (*env)->GetStringUTFChars(env, in, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, in, chars);
    return copy;
}

static void freeMessages(struct message *msg)
{
    while (msg != NULL)
    {
        struct message *next = msg->next;
        free(msg->header);
        free(msg->body);
        free(msg);
        msg = next;
    }
}

/* Takes the whole queue out, leaving it empty. */
static struct message *takeQueue(void)
{
    pthread_mutex_lock(&queueLock);
    struct message *all = queueHead;
    queueHead = queueTail = NULL;
    pthread_mutex_unlock(&queueLock);
    return all;
}

static int isKnownUser(const char *name, const char *password)
{
    const char *path = getenv("LS_USERS_FILE");
    FILE *users = path != NULL ? fopen(path, "r") : NULL;
    if (users == NULL)
        return 0;

    char line[512];
    int found = 0;
    while (!found && fgets(line, sizeof line, users) != NULL)
    {
        line[strcspn(line, "\r\n")] = '\0';
        char *colon = strchr(line, ':');
        if (colon == NULL)
            continue;
        *colon = '\0';
        found = strcmp(line, name) == 0 && strcmp(colon + 1, password) == 0;
    }
    fclose(users);
    return found;
}

JNIEXPORT jint JNICALL Java_flex_LS_LSWebservice_LSThread_LSThreadInterf_00024LSThread_JNI_1login
    (JNIEnv *env, jobject self, jstring username, jstring password, jstring clientID, jstring clientIP)
{
    char *name = copyString(env, username);
    char *pass = copyString(env, password);
    int known = isKnownUser(name, pass);
    free(name);
    free(pass);
    return known ? 0 : 1;
}

JNIEXPORT void JNICALL Java_flex_LS_LSWebservice_LSThread_LSThreadInterf_00024LSThread_JNI_1logout
    (JNIEnv *env, jobject self, jstring clientID)
{
    const char *path = getenv("LS_STUB_REPORT");
    FILE *report = path != NULL ? fopen(path, "a") : stdout;
    if (report == NULL)
        return;
    char *id = copyString(env, clientID);
    fprintf(report, "logout %s\n", id);
    free(id);
    if (report == stdout)
        fflush(stdout);
    else
        fclose(report);
}

JNIEXPORT void JNICALL Java_flex_LS_LSWebservice_LSThread_LSThreadInterf_00024LSThread_LS_1init
    (JNIEnv *env, jobject self)
{
    freeMessages(takeQueue());
}

JNIEXPORT void JNICALL Java_flex_LS_LSWebservice_LSThread_LSThreadInterf_00024LSThread_LS_1exit
    (JNIEnv *env, jobject self)
{
    freeMessages(takeQueue());
}

JNIEXPORT void JNICALL Java_flex_LS_LSWebservice_LSThread_LSThreadInterf_00024LSThread_LS_1sendClientStringMsgToServer
    (JNIEnv *env, jobject self, jstring header, jstring body)
{
    struct message *msg = malloc(sizeof *msg);
    msg->header = copyString(env, header);
    msg->body = copyString(env, body);
    msg->next = NULL;

    pthread_mutex_lock(&queueLock);
    if (queueTail == NULL)
        queueHead = msg;
    else
        queueTail->next = msg;
    queueTail = msg;
    pthread_mutex_unlock(&queueLock);
}

JNIEXPORT void JNICALL Java_flex_LS_LSWebservice_LSThread_LSThreadInterf_00024LSThread_LS_1pumpMessages
    (JNIEnv *env, jobject self)
{
    struct message *all = takeQueue();
    if (all == NULL)
        return;

    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID notify = (*env)->GetMethodID(env, cls, "LS_notifyServerMsg",
                                           "(Ljava/lang/String;Ljava/lang/String;)V");
    for (struct message *msg = all; msg != NULL; msg = msg->next)
    {
        jstring header = (*env)->NewStringUTF(env, msg->header);
        jstring body = (*env)->NewStringUTF(env, msg->body);
        (*env)->CallVoidMethod(env, self, notify, header, body);
        /* the host goes on with the next message when Java fails on one */
        if ((*env)->ExceptionCheck(env))
        {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, header);
        (*env)->DeleteLocalRef(env, body);
    }
    freeMessages(all);
}

JNIEXPORT jboolean JNICALL Java_flex_LS_Upload_LSUploadInterf_JNI_1access
    (JNIEnv *env, jobject self, jstring clientID, jstring path, jint perms)
{
    char *file = copyString(env, path);
    int allowed = access(file, perms) == 0;
    free(file);
    return allowed ? JNI_TRUE : JNI_FALSE;
}
