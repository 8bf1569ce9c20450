/*
 * Stand-in for the native browser library jiebrows.
 *
 * On its home platform jiebrows is a Windows DLL around an ActiveX browser control; neither can
 * be had here and a browser is not rebuilt. This stand-in keeps, for each panel, the history of
 * the pages it was sent to and sends the events a browser sends while it navigates. It renders
 * nothing, so a page's title is its address. It refuses every registration key.
 *
 * Events reach Java only through ObleFenPanel.notifyCallback, sent from one browser thread of
 * its own, never from inside the JNI call that caused them, and with no lock of its own held.
 * Each call it receives is written as one line to standard error.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/** Callback kind that wakes the canvas waiting in createNative. */
#define SITE_LOADED 1
/** Callback kind of the browser events below. */
#define BROWSER_EVENT 3
/** Back button state event. */
#define EVENT_BACK 0
/** Forward button state event. */
#define EVENT_FORWARD 1
/** Status text event. */
#define EVENT_STATUS 2
/** Title event. */
#define EVENT_TITLE 3
/** Security status event. */
#define EVENT_SECURITY 4
/** A site is starting to load. */
#define EVENT_SITE_LOADING 5
/** A site has finished loading. */
#define EVENT_SITE_LOADED 6
/** Security level of an https: page (ObleFenPanel.SECURE_128). */
#define SECURE_128 6

/** The browser of one panel. */
typedef struct Panel
{
    /** The panel id. */
    int id;
    /** Global reference to the ObleFenPanel. */
    jobject ref;
    /** The home page. */
    char *home;
    /** The pages visited, oldest first. */
    char **pages;
    /** How many pages the history holds. */
    int count;
    /** Index of the current page, -1 before the first. */
    int current;
    /** The next panel. */
    struct Panel *next;
} Panel;

/** A callback waiting for the browser thread. */
typedef struct Event
{
    /** The panel id, kind, sub kind and value passed to notifyCallback. */
    int panelId, kind, subKind, value;
    /** The text passed to notifyCallback, or NULL. */
    char *text;
    /** The next event. */
    struct Event *next;
} Event;

/** The Java VM that loaded us. */
static JavaVM *vm;
/** ObleFenPanel.notifyCallback. */
static jmethodID notifyId;
/** Guards the panels, the queue and the handle count. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/** Signalled when an event is queued. */
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
/** The live panels. */
static Panel *panels;
/** The queued events, oldest first. */
static Event *head, *tail;
/** The last window handle given out. */
static int handles;

/**
 * Returns the link to the panel with this id, or the NULL link at the list's end. Called with
 * the lock held.
 */
static Panel **find(int id)
{
    Panel **link = &panels;
    while (*link != NULL && (*link)->id != id)
    {
        link = &(*link)->next;
    }
    return link;
}

/** Queues one callback for the browser thread. Called with the lock held. */
static void send(int panelId, int kind, int subKind, int value, const char *text)
{
    Event *e = calloc(1, sizeof(Event));
    e->panelId = panelId;
    e->kind = kind;
    e->subKind = subKind;
    e->value = value;
    e->text = text == NULL ? NULL : strdup(text);
    if (tail == NULL)
    {
        head = e;
    }
    else
    {
        tail->next = e;
    }
    tail = e;
    pthread_cond_signal(&queued);
}

/** Sends the events of loading the current page. Called with the lock held. */
static void load(Panel *p)
{
    const char *u = p->pages[p->current];
    send(p->id, BROWSER_EVENT, EVENT_SITE_LOADING, 0, u);
    send(p->id, BROWSER_EVENT, EVENT_STATUS, 0, u);
    send(p->id, BROWSER_EVENT, EVENT_TITLE, 0, u);
    send(p->id, BROWSER_EVENT, EVENT_SECURITY, strncmp(u, "https:", 6) == 0 ? SECURE_128 : 0, NULL);
    send(p->id, BROWSER_EVENT, EVENT_BACK, p->current > 0, NULL);
    send(p->id, BROWSER_EVENT, EVENT_FORWARD, p->current < p->count - 1, NULL);
    send(p->id, BROWSER_EVENT, EVENT_SITE_LOADED, 0, u);
}

/** Navigates to a new page, dropping the forward history. Called with the lock held. */
static void navigate(Panel *p, const char *u)
{
    int i;
    for (i = p->current + 1; i < p->count; i++)
    {
        free(p->pages[i]);
    }
    p->current++;
    p->count = p->current + 1;
    p->pages = realloc(p->pages, p->count * sizeof(char *));
    p->pages[p->current] = strdup(u);
    load(p);
}

/** Delivers the queued events to their panels, one at a time, for as long as the VM runs. */
static void *browse(void *unused)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    for (;;)
    {
        pthread_mutex_lock(&lock);
        while (head == NULL)
        {
            pthread_cond_wait(&queued, &lock);
        }
        Event *e = head;
        head = e->next;
        if (head == NULL)
        {
            tail = NULL;
        }
        // A destroyed panel is no longer found, so its queued events are dropped.
        Panel *p = *find(e->panelId);
        jobject panel = p == NULL ? NULL : (*env)->NewLocalRef(env, p->ref);
        pthread_mutex_unlock(&lock);

        if (panel != NULL)
        {
            jstring text = e->text == NULL ? NULL : (*env)->NewStringUTF(env, e->text);
            (*env)->CallVoidMethod(env, panel, notifyId, e->kind, e->subKind, e->value, 0, text);
            (*env)->ExceptionClear(env);
            if (text != NULL)
            {
                (*env)->DeleteLocalRef(env, text);
            }
            (*env)->DeleteLocalRef(env, panel);
        }
        free(e->text);
        free(e);
    }
    return NULL;
}

/** Keeps the VM and starts the browser thread. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    pthread_t thread;
    vm = jvm;
    pthread_create(&thread, NULL, browse, NULL);
    pthread_detach(thread);
    return JNI_VERSION_1_6;
}

/** Refuses every key: the licence check stays in force. */
JNIEXPORT jboolean JNICALL Java_oblefen_ObleFenPanel_isValidKeyJNI(JNIEnv *env, jclass cls, jstring key)
{
    fprintf(stderr, "jiebrows: key refused\n");
    return JNI_FALSE;
}

/** Keeps a global reference to the panel under the panel id. */
JNIEXPORT jint JNICALL Java_oblefen_ObleFenPanel_defineClass(JNIEnv *env, jobject self, jstring programPath, jint productKey, jint instances)
{
    Panel *p = calloc(1, sizeof(Panel));
    p->id = instances;
    p->ref = (*env)->NewGlobalRef(env, self);
    p->current = -1;
    jmethodID notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "notifyCallback", "(IIIILjava/lang/String;)V");
    pthread_mutex_lock(&lock);
    notifyId = notify;
    p->next = panels;
    panels = p;
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "jiebrows: panel %d defined\n", instances);
    return 0;
}

/** Returns a new window handle for the canvas. */
JNIEXPORT jint JNICALL Java_oblefen_ObleFenPanel_getHWND(JNIEnv *env, jclass cls, jobject canvas, jstring path)
{
    pthread_mutex_lock(&lock);
    int hwnd = ++handles;
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "jiebrows: handle %d\n", hwnd);
    return hwnd;
}

/** Creates the panel's browser with site as its home page, loads it, then sends SITE_LOADED. */
JNIEXPORT jint JNICALL Java_oblefen_ObleFenPanel_initialize(JNIEnv *env, jclass cls, jint hwnd, jstring site, jint panelId)
{
    const char *u = (*env)->GetStringUTFChars(env, site, NULL);
    fprintf(stderr, "jiebrows: panel %d initialize handle %d home %s\n", panelId, hwnd, u);
    pthread_mutex_lock(&lock);
    Panel *p = *find(panelId);
    if (p != NULL)
    {
        p->home = strdup(u);
        navigate(p, u);
        send(panelId, SITE_LOADED, 0, 0, NULL);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, site, u);
    return p == NULL ? -1 : 0;
}

/** Navigates the panel's browser to site. */
JNIEXPORT void JNICALL Java_oblefen_ObleFenPanel_setSiteJNI(JNIEnv *env, jclass cls, jint panelId, jstring site)
{
    const char *u = (*env)->GetStringUTFChars(env, site, NULL);
    fprintf(stderr, "jiebrows: panel %d site %s\n", panelId, u);
    pthread_mutex_lock(&lock);
    Panel *p = *find(panelId);
    if (p != NULL)
    {
        navigate(p, u);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, site, u);
}

/** Runs 1 STOP, 2 BACK, 3 FORWARD, 4 REFRESH, 5 HOME or 6 PRINT on the panel's browser. */
JNIEXPORT void JNICALL Java_oblefen_ObleFenPanel_setStopBackForwardJNI(JNIEnv *env, jclass cls, jint panelId, jint methodId)
{
    static const char *names[] = { "", "stop", "back", "forward", "refresh", "home", "print " };
    pthread_mutex_lock(&lock);
    Panel *p = *find(panelId);
    if (p != NULL && methodId >= 1 && methodId <= 6)
    {
        fprintf(stderr, "jiebrows: panel %d %s%s\n", panelId, names[methodId], methodId == 6 ? p->pages[p->current] : "");
        if (methodId == 2 && p->current > 0)
        {
            p->current--;
            load(p);
        }
        else if (methodId == 3 && p->current < p->count - 1)
        {
            p->current++;
            load(p);
        }
        else if (methodId == 4)
        {
            load(p);
        }
        else if (methodId == 5)
        {
            navigate(p, p->home);
        }
    }
    pthread_mutex_unlock(&lock);
}

/** Reports the new size of the panel's control, which renders nothing. */
JNIEXPORT void JNICALL Java_oblefen_ObleFenPanel_resizeControl(JNIEnv *env, jclass cls, jint hwnd, jint panelId, jint width, jint height)
{
    fprintf(stderr, "jiebrows: panel %d resize %dx%d\n", panelId, width, height);
}

/** Forgets the panel: its reference, its history and the events still queued for it. */
JNIEXPORT void JNICALL Java_oblefen_ObleFenPanel_destroyPanel(JNIEnv *env, jclass cls, jint panelId)
{
    int i;
    pthread_mutex_lock(&lock);
    Panel **link = find(panelId);
    Panel *p = *link;
    if (p != NULL)
    {
        *link = p->next;
        (*env)->DeleteGlobalRef(env, p->ref);
        for (i = 0; i < p->count; i++)
        {
            free(p->pages[i]);
        }
        free(p->pages);
        free(p->home);
        free(p);
    }
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "jiebrows: panel %d destroyed\n", panelId);
}
