/*
 * Pairs a local file with its mirror file name, computed once at construction by
 * SharedConfig.toMirrorFilename, and an ISharedConfig callback.
 */
package priravik.server;

import java.io.File;

class SharedConfigHook {
	public ISharedConfig callback;

	public File localFile;
	public String mirrorFilename;

	public SharedConfigHook(File fLocal, ISharedConfig callback) {
		this.localFile = fLocal;
		this.mirrorFilename = SharedConfig.toMirrorFilename(fLocal);
		this.callback = callback;
	}
};
