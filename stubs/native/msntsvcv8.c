/*
 * STAND-IN for the Windows-only native library "msntsvcv8" (msntsvcv8.dll),
 * loaded by priravik.nt.NT. It is not the vendor's library: it is a plain JNI
 * layer that keeps what the Windows service manager would, so that
 * priravik.install.Install (install, uninstall, show) runs on Linux. Built by
 * the pom with
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libmsntsvcv8.so stubs/native/msntsvcv8.c
 *
 * The services are kept in a plain text file, services.txt, in the folder
 * named by $MSNTSVC_DIR, else $HOME/.msntsvc. One line per service, fields
 * separated by tabs:
 *   name  state  pid  autostart(y/n)  interact(y/n)  dispatcher(y/n)
 *   display-name  command-line  description
 * state is an NT.* value (1 stopped, 4 running, 3 stop pending, ...).
 * services.lock in the same folder serialises the callers.
 *
 *  - svcInstall/svcUninstall/svcSetDescription add, remove and change lines.
 *  - svcStart runs the command line (program path, then arguments; double
 *    quotes group) as a detached process in the program's folder, with
 *    MSNTSVC_SERVICE=<name> in its environment and its output appended to
 *    <name>.log in the store folder. It fails, as StartService does, if the
 *    program cannot be executed.
 *  - svcStatus gives 0 for a service that is not installed, else its state; a
 *    service whose process has gone is stopped.
 *  - svcRun is the service dispatcher: it only serves a process that svcStart
 *    started for that service (else false, as StartServiceCtrlDispatcher fails
 *    outside the service manager). It calls NT.startService, waits for a stop
 *    request, calls NT.stopService and returns true.
 *  - svcSendStop asks a dispatching service to stop, else sends SIGTERM to
 *    the service's process group.
 *  - println writes to standard output, installCheck tells whether the store
 *    folder can be written.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define ST_UNKNOWN		0
#define ST_STOPPED		1
#define ST_START_PENDING	2
#define ST_STOP_PENDING		3
#define ST_RUNNING		4

extern char **environ;

typedef struct
{
	char *name;
	int state;
	long pid;
	int autostart;
	int interact;
	int dispatcher;
	char *display;
	char *cmdline;
	char *description;
} Service;

typedef struct
{
	Service *s;
	int n;
	int lockfd;
} Store;

static char g_dir[4096];

static const char *storeDir(void)
{
	const char *d = getenv("MSNTSVC_DIR");
	if (d != NULL && *d)
		snprintf(g_dir, sizeof(g_dir), "%s", d);
	else
		snprintf(g_dir, sizeof(g_dir), "%s/.msntsvc", getenv("HOME") != NULL ? getenv("HOME") : ".");
	return g_dir;
}

static void mkdirs(const char *dir)
{
	char p[4096];
	snprintf(p, sizeof(p), "%s", dir);
	for (char *s = p + 1; *s; s++)
	{
		if (*s == '/')
		{
			*s = 0;
			mkdir(p, 0755);
			*s = '/';
		}
	}
	mkdir(p, 0755);
}

static char *dupClean(const char *s)
{
	char *r = strdup(s == NULL ? "" : s);
	for (char *p = r; *p; p++)
		if (*p == '\t' || *p == '\r' || *p == '\n')
			*p = ' ';
	return r;
}

static void freeService(Service *s)
{
	free(s->name);
	free(s->display);
	free(s->cmdline);
	free(s->description);
}

/* Locks and reads the store; 0 if the folder cannot be used */
static int openStore(Store *st)
{
	char path[4200];
	st->s = NULL;
	st->n = 0;
	mkdirs(storeDir());
	snprintf(path, sizeof(path), "%s/services.lock", g_dir);
	st->lockfd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0644);
	if (st->lockfd < 0)
		return 0;
	flock(st->lockfd, LOCK_EX);

	snprintf(path, sizeof(path), "%s/services.txt", g_dir);
	FILE *fp = fopen(path, "r");
	char *line = NULL;
	size_t cap = 0;
	while (fp != NULL && getline(&line, &cap, fp) > 0)
	{
		char *f[9];
		int nf = 0;
		line[strcspn(line, "\r\n")] = 0;
		for (char *p = line; nf < 9; nf++)
		{
			f[nf] = p;
			p = strchr(p, '\t');
			if (p == NULL)
			{
				nf++;
				break;
			}
			*p++ = 0;
		}
		if (nf < 9 || !*f[0])
			continue;
		st->s = realloc(st->s, (st->n + 1) * sizeof(Service));
		Service *s = &st->s[st->n++];
		s->name = strdup(f[0]);
		s->state = atoi(f[1]);
		s->pid = atol(f[2]);
		s->autostart = f[3][0] == 'y';
		s->interact = f[4][0] == 'y';
		s->dispatcher = f[5][0] == 'y';
		s->display = strdup(f[6]);
		s->cmdline = strdup(f[7]);
		s->description = strdup(f[8]);
	}
	free(line);
	if (fp != NULL)
		fclose(fp);
	return 1;
}

static int saveStore(Store *st)
{
	char path[4200], tmp[4200];
	snprintf(path, sizeof(path), "%s/services.txt", g_dir);
	snprintf(tmp, sizeof(tmp), "%s/services.txt.tmp", g_dir);
	FILE *fp = fopen(tmp, "w");
	if (fp == NULL)
		return 0;
	for (int i = 0; i < st->n; i++)
	{
		Service *s = &st->s[i];
		fprintf(fp, "%s\t%d\t%ld\t%c\t%c\t%c\t%s\t%s\t%s\n", s->name, s->state, s->pid,
				s->autostart ? 'y' : 'n', s->interact ? 'y' : 'n', s->dispatcher ? 'y' : 'n',
				s->display, s->cmdline, s->description);
	}
	if (fclose(fp) != 0)
		return 0;
	return rename(tmp, path) == 0;
}

static void closeStore(Store *st)
{
	for (int i = 0; i < st->n; i++)
		freeService(&st->s[i]);
	free(st->s);
	st->s = NULL;
	st->n = 0;
	if (st->lockfd >= 0)
		close(st->lockfd);
	st->lockfd = -1;
}

static Service *findService(Store *st, const char *name)
{
	for (int i = 0; i < st->n; i++)
		if (strcmp(st->s[i].name, name) == 0)
			return &st->s[i];
	return NULL;
}

static int isAlive(long pid)
{
	char path[64], buf[512];
	if (pid <= 0 || (kill((pid_t) pid, 0) != 0 && errno == ESRCH))
		return 0;
	/* a zombie nobody has reaped yet is gone too */
	snprintf(path, sizeof(path), "/proc/%ld/stat", pid);
	FILE *fp = fopen(path, "r");
	if (fp == NULL)
		return 1;
	size_t n = fread(buf, 1, sizeof(buf) - 1, fp);
	fclose(fp);
	buf[n] = 0;
	char *p = strrchr(buf, ')');
	return !(p != NULL && p[1] == ' ' && (p[2] == 'Z' || p[2] == 'X'));
}

/* A service whose process has gone is stopped; 1 if that changed it */
static int refresh(Service *s)
{
	if (s->state != ST_STOPPED && !isAlive(s->pid))
	{
		s->state = ST_STOPPED;
		s->pid = 0;
		s->dispatcher = 0;
		return 1;
	}
	return 0;
}

static char *getStr(JNIEnv *env, jstring js)
{
	if (js == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, js, NULL);
	char *r = dupClean(c);
	(*env)->ReleaseStringUTFChars(env, js, c);
	return r;
}

/* Splits a Windows style command line: blanks separate, double quotes group */
static char **splitCommandLine(const char *cmd)
{
	int max = strlen(cmd) / 2 + 2, n = 0;
	char **argv = calloc(max, sizeof(char *));
	const char *p = cmd;
	while (*p)
	{
		while (*p == ' ')
			p++;
		if (!*p)
			break;
		char *arg = malloc(strlen(p) + 1), *a = arg;
		int quoted = 0;
		while (*p && (quoted || *p != ' '))
		{
			if (*p == '"')
				quoted = !quoted;
			else
				*a++ = *p;
			p++;
		}
		*a = 0;
		argv[n++] = arg;
	}
	argv[n] = NULL;
	return argv;
}

static void freeArgv(char **argv)
{
	for (int i = 0; argv[i] != NULL; i++)
		free(argv[i]);
	free(argv);
}

/* Starts the service's command line detached; its pid, or -errno */
static long spawnService(Service *s)
{
	char **argv = splitCommandLine(s->cmdline);
	if (argv[0] == NULL)
	{
		freeArgv(argv);
		return -ENOENT;
	}

	/* everything the children need is made before fork() */
	char dir[4096], logpath[4300], envvar[1024];
	snprintf(dir, sizeof(dir), "%s", argv[0]);
	char *slash = strrchr(dir, '/');
	if (slash == NULL)
		snprintf(dir, sizeof(dir), ".");
	else if (slash == dir)
		dir[1] = 0;
	else
		*slash = 0;
	snprintf(logpath, sizeof(logpath), "%s/%s.log", g_dir, s->name);
	snprintf(envvar, sizeof(envvar), "MSNTSVC_SERVICE=%s", s->name);
	int nenv = 0;
	while (environ[nenv] != NULL)
		nenv++;
	char **envp = calloc(nenv + 2, sizeof(char *));
	int k = 0;
	for (int i = 0; i < nenv; i++)
		if (strncmp(environ[i], "MSNTSVC_SERVICE=", 16) != 0)
			envp[k++] = environ[i];
	envp[k++] = envvar;
	envp[k] = NULL;

	int pfd[2];
	if (pipe2(pfd, O_CLOEXEC) != 0)
	{
		int e = errno;
		free(envp);
		freeArgv(argv);
		return -e;
	}

	pid_t mid = fork();
	if (mid == 0)
	{
		/* intermediate child: new session, fork the service, report its pid */
		setsid();
		pid_t svc = fork();
		if (svc == 0)
		{
			sigset_t none;
			sigemptyset(&none);
			sigprocmask(SIG_SETMASK, &none, NULL);
			int in = open("/dev/null", O_RDONLY);
			int out = open(logpath, O_WRONLY | O_CREAT | O_APPEND, 0644);
			if (in >= 0)
				dup2(in, 0);
			if (out >= 0)
			{
				dup2(out, 1);
				dup2(out, 2);
			}
			for (int fd = 3; fd < 65536; fd++)
				if (fd != pfd[1])
					close(fd);
			if (chdir(dir) != 0)
			{
				/* stays in the current folder */
			}
			execve(argv[0], argv, envp);
			long rec[2] = { (long) getpid(), (long) errno };
			if (write(pfd[1], rec, sizeof(rec)) < 0)
			{
			}
			_exit(127);
		}
		long rec[2] = { (long) svc, svc < 0 ? (long) errno : 0L };
		if (write(pfd[1], rec, sizeof(rec)) < 0)
		{
		}
		_exit(0);
	}
	close(pfd[1]);
	long pid = 0, err = 0;
	if (mid < 0)
		err = errno;
	else
	{
		long rec[2];
		ssize_t r;
		while ((r = read(pfd[0], rec, sizeof(rec))) == sizeof(rec) || (r < 0 && errno == EINTR))
		{
			if (r < 0)
				continue;
			if (pid == 0)
				pid = rec[0];
			if (rec[1] != 0)
				err = rec[1];
		}
		waitpid(mid, NULL, 0);
	}
	close(pfd[0]);
	free(envp);
	freeArgv(argv);
	if (err != 0 || pid <= 0)
		return -(err != 0 ? err : ECHILD);
	return pid;
}

static jstring errorString(JNIEnv *env, const char *msg, int err)
{
	char buf[1024];
	if (err != 0)
		snprintf(buf, sizeof(buf), "%s (%s)", msg, strerror(err));
	else
		snprintf(buf, sizeof(buf), "%s", msg);
	return (*env)->NewStringUTF(env, buf);
}

//=================================================================================================
// Installer
//=================================================================================================

JNIEXPORT jboolean JNICALL Java_priravik_nt_NT_installCheck(JNIEnv *env, jclass cls, jint code)
{
	mkdirs(storeDir());
	return access(g_dir, W_OK) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_priravik_nt_NT_svcInstall(JNIEnv *env, jclass cls, jstring jname, jstring jdisplay,
		jstring jcmd, jboolean interact, jboolean autostart)
{
	Store st;
	char *name = getStr(env, jname);
	jstring ret = NULL;
	if (!openStore(&st))
		ret = errorString(env, "Cannot open the service store", errno);
	else if (!*name)
		ret = errorString(env, "The name is invalid", 0);
	else if (findService(&st, name) != NULL)
		ret = errorString(env, "The specified service already exists", 0);
	else
	{
		st.s = realloc(st.s, (st.n + 1) * sizeof(Service));
		Service *s = &st.s[st.n++];
		s->name = strdup(name);
		s->state = ST_STOPPED;
		s->pid = 0;
		s->autostart = autostart;
		s->interact = interact;
		s->dispatcher = 0;
		s->display = getStr(env, jdisplay);
		s->cmdline = getStr(env, jcmd);
		s->description = strdup("");
		if (!saveStore(&st))
			ret = errorString(env, "Cannot write the service store", errno);
	}
	closeStore(&st);
	free(name);
	return ret;
}

JNIEXPORT jstring JNICALL Java_priravik_nt_NT_svcUninstall(JNIEnv *env, jclass cls, jstring jname)
{
	Store st;
	char *name = getStr(env, jname);
	jstring ret = NULL;
	Service *s;
	if (!openStore(&st))
		ret = errorString(env, "Cannot open the service store", errno);
	else if ((s = findService(&st, name)) == NULL)
		ret = errorString(env, "The specified service does not exist as an installed service", 0);
	else
	{
		freeService(s);
		int i = s - st.s;
		memmove(s, s + 1, (st.n - i - 1) * sizeof(Service));
		st.n--;
		if (!saveStore(&st))
			ret = errorString(env, "Cannot write the service store", errno);
	}
	closeStore(&st);
	free(name);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_priravik_nt_NT_svcSetDescription(JNIEnv *env, jclass cls, jstring jname,
		jstring jdesc)
{
	Store st;
	char *name = getStr(env, jname);
	jboolean ret = JNI_FALSE;
	Service *s;
	if (openStore(&st) && (s = findService(&st, name)) != NULL)
	{
		free(s->description);
		s->description = getStr(env, jdesc);
		ret = saveStore(&st) ? JNI_TRUE : JNI_FALSE;
	}
	closeStore(&st);
	free(name);
	return ret;
}

//=================================================================================================
// Running the service
//=================================================================================================

JNIEXPORT jint JNICALL Java_priravik_nt_NT_svcStatus(JNIEnv *env, jclass cls, jstring jname)
{
	Store st;
	char *name = getStr(env, jname);
	jint ret = ST_UNKNOWN;
	Service *s;
	if (openStore(&st) && (s = findService(&st, name)) != NULL)
	{
		if (refresh(s))
			saveStore(&st);
		ret = s->state;
	}
	closeStore(&st);
	free(name);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_priravik_nt_NT_svcStart(JNIEnv *env, jclass cls, jstring jname)
{
	Store st;
	char *name = getStr(env, jname);
	jboolean ret = JNI_FALSE;
	Service *s;
	if (openStore(&st) && (s = findService(&st, name)) != NULL)
	{
		refresh(s);
		if (s->state == ST_STOPPED)
		{
			long pid = spawnService(s);
			if (pid > 0)
			{
				s->state = ST_RUNNING;
				s->pid = pid;
				s->dispatcher = 0;
				ret = JNI_TRUE;
			}
			else
				fprintf(stderr, "msntsvcv8: cannot start service %s: %s: %s\n", name, s->cmdline, strerror((int) -pid));
		}
		saveStore(&st);
	}
	closeStore(&st);
	free(name);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_priravik_nt_NT_svcSendStop(JNIEnv *env, jclass cls, jstring jname)
{
	Store st;
	char *name = getStr(env, jname);
	jboolean ret = JNI_FALSE;
	Service *s;
	if (openStore(&st) && (s = findService(&st, name)) != NULL)
	{
		refresh(s);
		if (s->state != ST_STOPPED)
		{
			if (!s->dispatcher && kill(-(pid_t) s->pid, SIGTERM) != 0)
				kill((pid_t) s->pid, SIGTERM);
			s->state = ST_STOP_PENDING;
			ret = JNI_TRUE;
		}
		saveStore(&st);
	}
	closeStore(&st);
	free(name);
	return ret;
}

/* Sets the state of the named service; returns its state before, 0 if gone */
static int setState(const char *name, int state, long pid, int dispatcher)
{
	Store st;
	int old = ST_UNKNOWN;
	Service *s;
	if (openStore(&st) && (s = findService(&st, name)) != NULL)
	{
		old = s->state;
		if (state != ST_UNKNOWN)
		{
			s->state = state;
			s->pid = pid;
			s->dispatcher = dispatcher;
			saveStore(&st);
		}
	}
	closeStore(&st);
	return old;
}

JNIEXPORT jboolean JNICALL Java_priravik_nt_NT_svcRun(JNIEnv *env, jclass cls, jstring jname)
{
	char *name = getStr(env, jname);
	const char *mine = getenv("MSNTSVC_SERVICE");
	if (mine == NULL || strcmp(mine, name) != 0 || setState(name, ST_RUNNING, (long) getpid(), 1) == ST_UNKNOWN)
	{
		free(name);
		return JNI_FALSE;
	}

	jmethodID start = (*env)->GetStaticMethodID(env, cls, "startService", "([Ljava/lang/String;)Ljava/lang/String;");
	if (start != NULL)
		(*env)->CallStaticObjectMethod(env, cls, start, NULL);
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}

	/* serve until the service is asked to stop or is uninstalled */
	for (;;)
	{
		struct timespec ts = { 0, 500 * 1000000L };
		nanosleep(&ts, NULL);
		int state = setState(name, ST_UNKNOWN, 0, 0);
		if (state == ST_UNKNOWN || state == ST_STOP_PENDING)
			break;
	}

	jmethodID stop = (*env)->GetStaticMethodID(env, cls, "stopService", "()V");
	if (stop != NULL)
		(*env)->CallStaticVoidMethod(env, cls, stop);
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	setState(name, ST_STOPPED, 0, 0);
	free(name);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_priravik_nt_NT_println(JNIEnv *env, jclass cls, jstring jmsg)
{
	const char *msg = jmsg == NULL ? "null" : (*env)->GetStringUTFChars(env, jmsg, NULL);
	printf("%s\n", msg);
	fflush(stdout);
	if (jmsg != NULL)
		(*env)->ReleaseStringUTFChars(env, jmsg, msg);
}
