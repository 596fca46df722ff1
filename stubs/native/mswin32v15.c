/*
 * STAND-IN for the Windows-only native library "mswin32v15" (mswin32v15.dll),
 * loaded by comx.pelvetro.win32.Win32. It is not the vendor's library: it is a
 * plain JNI layer that lets Win32 run on Linux, built by the pom with
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libmswin32v15.so stubs/native/mswin32v15.c
 *
 * What each call does here:
 *  - eid(): a stable 48-bit machine id, from /etc/machine-id (else
 *    /var/lib/dbus/machine-id, else the lowest usable MAC address).
 *  - idsn(drive): the "drive serial number" (see com.pelvetro.util.DriveInfo):
 *    drive C is the root file system (statvfs f_fsid, else the machine id);
 *    other drives do not exist here and give 0.
 *  - rdns(ip): reverse look-up through getnameinfo(), null if none.
 *  - logMessage(): the Windows event log becomes syslog.
 *  - getFileTimes()/setFileTimes(): stat/utimensat, times in Java ms;
 *    the creation time cannot be set on Linux.
 *  - There is no registry here: regQuery gives null, regSet/regDelete/
 *    regDeleteValue/installCheck give false.
 *  - doShellOpen (open a document/URL with the desktop shell) gives false,
 *    getFileVersionInfo null, showHelp does nothing.
 *  - pingInit reports that ping is not available, ping gives null.
 *  - svcInstall/svcUninstall report an error and svcRun gives false: the
 *    service layer used by the programs is priravik.nt.NT (msntsvcv8).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <fcntl.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <syslog.h>

/* Reads the 32 hex digits of the machine id into id (33 bytes); 0 if none */
static int machineId(char *id)
{
	const char *files[] = { "/etc/machine-id", "/var/lib/dbus/machine-id" };
	for (int f = 0; f < 2; f++)
	{
		FILE *fp = fopen(files[f], "r");
		if (fp == NULL)
			continue;
		int n = 0, c;
		while (n < 32 && (c = fgetc(fp)) != EOF)
			if (isxdigit(c))
				id[n++] = (char) tolower(c);
		fclose(fp);
		id[n] = 0;
		if (n == 32)
			return 1;
	}
	return 0;
}

/* Lowest MAC address with its low 16 bits set, as U.getEID picks it on Windows */
static jlong lowestMac(void)
{
	jlong best = 0;
	DIR *d = opendir("/sys/class/net");
	struct dirent *e;
	while (d != NULL && (e = readdir(d)) != NULL)
	{
		char path[512];
		unsigned int b[6];
		snprintf(path, sizeof(path), "/sys/class/net/%s/address", e->d_name);
		FILE *fp = fopen(path, "r");
		if (fp == NULL)
			continue;
		if (fscanf(fp, "%x:%x:%x:%x:%x:%x", &b[0], &b[1], &b[2], &b[3], &b[4], &b[5]) == 6)
		{
			jlong l = 0;
			for (int i = 0; i < 6; i++)
				l = (l << 8) | (b[i] & 0xff);
			if (l != 0 && (l & 0xffff) != 0 && (best == 0 || l < best))
				best = l;
		}
		fclose(fp);
	}
	if (d != NULL)
		closedir(d);
	return best;
}

JNIEXPORT jlong JNICALL Java_comx_pelvetro_win32_Win32_eid(JNIEnv *env, jclass cls)
{
	char id[33];
	if (machineId(id))
	{
		char hex[13];
		memcpy(hex, id, 12);
		hex[12] = 0;
		return (jlong) strtoull(hex, NULL, 16);
	}
	return lowestMac();
}

JNIEXPORT jint JNICALL Java_comx_pelvetro_win32_Win32_idsn(JNIEnv *env, jclass cls, jint drive)
{
	if (drive != 'c' && drive != 'C')
		return 0;
	struct statvfs sv;
	if (statvfs("/", &sv) == 0 && sv.f_fsid != 0)
		return (jint) (sv.f_fsid ^ ((unsigned long long) sv.f_fsid >> 32));
	char id[33];
	if (machineId(id))
	{
		char hex[9];
		memcpy(hex, id + 12, 8);
		hex[8] = 0;
		return (jint) strtoul(hex, NULL, 16);
	}
	return 0;
}

JNIEXPORT jstring JNICALL Java_comx_pelvetro_win32_Win32_rdns(JNIEnv *env, jclass cls, jstring jip)
{
	if (jip == NULL)
		return NULL;
	const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
	struct addrinfo hints, *ai = NULL;
	char host[NI_MAXHOST];
	jstring ret = NULL;
	memset(&hints, 0, sizeof(hints));
	hints.ai_flags = AI_NUMERICHOST;
	if (getaddrinfo(ip, NULL, &hints, &ai) == 0)
	{
		if (getnameinfo(ai->ai_addr, ai->ai_addrlen, host, sizeof(host), NULL, 0, NI_NAMEREQD) == 0)
			ret = (*env)->NewStringUTF(env, host);
		freeaddrinfo(ai);
	}
	(*env)->ReleaseStringUTFChars(env, jip, ip);
	return ret;
}

JNIEXPORT void JNICALL Java_comx_pelvetro_win32_Win32_logMessage(JNIEnv *env, jclass cls, jstring jsource,
		jstring jmessage, jint type, jint category, jint eventid)
{
	const char *source = jsource == NULL ? NULL : (*env)->GetStringUTFChars(env, jsource, NULL);
	const char *message = jmessage == NULL ? "" : (*env)->GetStringUTFChars(env, jmessage, NULL);
	/* EVENTLOG_ERROR_TYPE 1, EVENTLOG_WARNING_TYPE 2, else information */
	int prio = type == 1 ? LOG_ERR : type == 2 ? LOG_WARNING : LOG_INFO;
	openlog(source, 0, LOG_USER);
	syslog(prio, "%s", message);
	closelog();
	if (jsource != NULL)
		(*env)->ReleaseStringUTFChars(env, jsource, source);
	if (jmessage != NULL)
		(*env)->ReleaseStringUTFChars(env, jmessage, message);
}

JNIEXPORT jlongArray JNICALL Java_comx_pelvetro_win32_Win32_getFileTimes(JNIEnv *env, jclass cls, jstring jpath)
{
	if (jpath == NULL)
		return NULL;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	struct statx sx;
	jlongArray ret = NULL;
	if (statx(AT_FDCWD, path, 0, STATX_BASIC_STATS | STATX_BTIME, &sx) == 0)
	{
		struct statx_timestamp c = (sx.stx_mask & STATX_BTIME) ? sx.stx_btime : sx.stx_mtime;
		jlong t[3];
		t[0] = (jlong) c.tv_sec * 1000 + c.tv_nsec / 1000000;
		t[1] = (jlong) sx.stx_atime.tv_sec * 1000 + sx.stx_atime.tv_nsec / 1000000;
		t[2] = (jlong) sx.stx_mtime.tv_sec * 1000 + sx.stx_mtime.tv_nsec / 1000000;
		ret = (*env)->NewLongArray(env, 3);
		if (ret != NULL)
			(*env)->SetLongArrayRegion(env, ret, 0, 3, t);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_comx_pelvetro_win32_Win32_setFileTimes(JNIEnv *env, jclass cls, jstring jpath,
		jlong ctime, jlong atime, jlong wtime)
{
	if (jpath == NULL)
		return JNI_FALSE;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	struct timespec ts[2];
	ts[0].tv_sec = atime / 1000;
	ts[0].tv_nsec = (atime % 1000) * 1000000;
	ts[1].tv_sec = wtime / 1000;
	ts[1].tv_nsec = (wtime % 1000) * 1000000;
	int r = utimensat(AT_FDCWD, path, ts, 0);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return r == 0 ? JNI_TRUE : JNI_FALSE;
}

/* No registry on this system */

JNIEXPORT jboolean JNICALL Java_comx_pelvetro_win32_Win32_installCheck(JNIEnv *env, jclass cls, jint hkey)
{
	return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_comx_pelvetro_win32_Win32_regQuery(JNIEnv *env, jclass cls, jint hkey,
		jstring path, jstring value)
{
	return NULL;
}

JNIEXPORT jboolean JNICALL Java_comx_pelvetro_win32_Win32_regSet(JNIEnv *env, jclass cls, jint hkey,
		jstring path, jstring value, jstring data)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_comx_pelvetro_win32_Win32_regDelete(JNIEnv *env, jclass cls, jint hkey, jstring path)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_comx_pelvetro_win32_Win32_regDeleteValue(JNIEnv *env, jclass cls, jint hkey,
		jstring path, jstring value)
{
	return JNI_FALSE;
}

/* No Windows shell, version resources or HTML Help */

JNIEXPORT jboolean JNICALL Java_comx_pelvetro_win32_Win32_doShellOpen(JNIEnv *env, jclass cls, jstring path,
		jstring params, jint show)
{
	return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_comx_pelvetro_win32_Win32_getFileVersionInfo(JNIEnv *env, jclass cls,
		jstring keyname, jstring blkname)
{
	return NULL;
}

JNIEXPORT void JNICALL Java_comx_pelvetro_win32_Win32_showHelp(JNIEnv *env, jclass cls, jstring exe, jstring file)
{
}

/* No ping through this layer */

JNIEXPORT jstring JNICALL Java_comx_pelvetro_win32_Win32_pingInit(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "ping is not available in the mswin32v15 stand-in");
}

JNIEXPORT jstring JNICALL Java_comx_pelvetro_win32_Win32_ping(JNIEnv *env, jclass cls, jint protocol, jint port,
		jint ttl, jstring ip, jint tos, jint size, jint dontfragment)
{
	return NULL;
}

/* Services are kept by msntsvcv8 (priravik.nt.NT) */

JNIEXPORT jstring JNICALL Java_comx_pelvetro_win32_Win32_svcInstall(JNIEnv *env, jclass cls, jstring service,
		jstring execpath)
{
	return (*env)->NewStringUTF(env, "not available in the mswin32v15 stand-in: services are kept by msntsvcv8");
}

JNIEXPORT jstring JNICALL Java_comx_pelvetro_win32_Win32_svcUninstall(JNIEnv *env, jclass cls, jstring execpath)
{
	return (*env)->NewStringUTF(env, "not available in the mswin32v15 stand-in: services are kept by msntsvcv8");
}

JNIEXPORT jboolean JNICALL Java_comx_pelvetro_win32_Win32_svcRun(JNIEnv *env, jclass cls, jstring service)
{
	return JNI_FALSE;
}
