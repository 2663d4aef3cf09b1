/*
 * Resolves where the player keeps downloaded media, fonts, APKs and logs on internal or external
 * storage, and provides helpers to read, copy, check and delete those files. Static methods choose
 * directories from the external storage state and the device config, creating folders as they go.
 * DownloadPlaces pairs an internal and an external download directory, so lookups try internal
 * first and deletions act on both. A lazily created singleton keeps a list of MD5 values that
 * already matched, loaded from LocalStorageService when it is constructed and written back after
 * each new match or successful deletion, so a hash already on the list is not recomputed. Asset
 * helpers copy the bundled asset tree to a destination folder and route index.html into an httpd
 * folder.
 */
package de.valdario.viewneo.player.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.playlist.FileCheckingEvent;
import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.cloud.Font;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.download.DownloadedEntries;
import de.valdario.viewneo.player.services.file.DownloadPlaces;
import de.valdario.viewneo.player.services.file.DownloadStorageInfo;
import de.valdario.viewneo.player.services.mount.MountServiceHelper;
import de.valdario.viewneo.player.services.shell.commands.SystemCommands;
import de.valdario.viewneo.player.utilities.Closer;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSystemService {
	/**
	 * Volume path handed to the mount service or to the shell mount command when the SD card has
	 * to be remounted by hand.
	 */
	private static final String MOUNT_PATH_SDCARD = "/mnt/sdcard";
	private final static String APK_DIR = "apk";
	private static final String DOWNLOAD_DIR = "media_files";
	private static final String ASSETS_DIR_HTTPD = "httpd";
	private static final String TAG = FileSystemService.class.getSimpleName();

	/**
	 * Created on the first getInstance call; setInstance replaces it outright, and later
	 * getInstance calls return that object.
	 */
	private static FileSystemService sInstance;
	public static final String KEY_DOWNLOADED_ENTRIES = "KEY_DOWNLOADED_ENTRIES";
	/**
	 * Expected MD5 values that have already matched a file on disk, persisted under
	 * KEY_DOWNLOADED_ENTRIES; the constructor replaces this initial empty list.
	 */
	private ArrayList<String> mDownloadedEntries = new ArrayList<>();
	static final String FONTS_DOWNLOAD_DIR = "fonts";

	private FileSystemService() {
		// Reads the persisted list, so LocalStorageService must be usable before the first
		// getInstance call.
		mDownloadedEntries = getDownloadedEntries();
	}

	public static FileSystemService getInstance() {
		if (sInstance == null) {
			sInstance = new FileSystemService();
		}

		return sInstance;
	}

	public static void setInstance(FileSystemService instance) {
		sInstance = instance;
	}

	//region Permission for External Storage

	public static boolean hasExternalStoragePermission(final Context ctx) {
		// Below API 23 the permission is granted at install time, so true is returned without a
		// runtime check.
		boolean granted = true;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			granted = ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED;
		}
		return granted;
	}

	//endregion

	//region Files Dir

	@SuppressLint("SdCardPath")
	static File getFilesDir(final Context ctx) {
		File filesDir = null;
		// Prefers the app-specific external directory when storage is mounted, otherwise the
		// internal files directory; if either call throws or returns null, the hard-coded
		// /data/data/<package>/files path is used.
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				filesDir = ctx.getExternalFilesDir(null);
			} else {
				filesDir = ctx.getFilesDir();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (filesDir == null) {
			filesDir = new File("/data/data/"
					+ DeviceInfoService.getAppPackageName(ctx) + "/files");
		}

		return filesDir;
	}

	public static void remountSdCardIfNeeded(Context ctx) {
		// Remounts only on devices whose config flags manual mounting, and only when the mount
		// service reports the card as unmounted.
		if (DeviceInfoService.getDeviceConfig().system.isMountManuallyNeeded) {
			if (isSdCardUnmounted(ctx)) {
				remountSdCard(ctx);
			}
		}
	}

	private static boolean hasMountPermission(Context ctx) {
		return ctx.checkCallingOrSelfPermission(android.Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) ==
				PackageManager.PERMISSION_GRANTED;
	}

	private static boolean isSdCardUnmounted(Context ctx) {
		final MountService mountService = MountServiceHelper.getMountService(ctx);

		// A missing mount service counts as mounted, so no remount is attempted.
		return mountService != null && mountService.getVolumeState(MOUNT_PATH_SDCARD).equals(Environment.MEDIA_UNMOUNTED);
	}

	private static void remountSdCard(Context ctx) {
		// With MOUNT_UNMOUNT_FILESYSTEMS the mount service mounts the volume; without it a shell
		// mount command is run through SystemCommands.
		if (hasMountPermission(ctx)) {
			MountService mountService = MountServiceHelper.getMountService(ctx);
			mountService.mountVolume(MOUNT_PATH_SDCARD);
		} else {
			SystemCommands.mount(MOUNT_PATH_SDCARD);
		}
	}

	static File getPrivateFilesDir(Context ctx) {
		return ctx.getFilesDir();
	}

	static File getPrivateDir(Context ctx) {
		// Parent of the files directory, which is the app's private data root.
		return ctx.getFilesDir().getParentFile();
	}

	@SuppressLint("SdCardPath")
	private static File getInternalFilesDir(final Context ctx) {
		// Same selection as getFilesDir; this is the Internal root that download directories and
		// getStorageType are built on.
		File filesDir = null;
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				filesDir = ctx.getExternalFilesDir(null);
			} else {
				filesDir = ctx.getFilesDir();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (filesDir == null) {
			filesDir = new File("/data/data/" + DeviceInfoService.getAppPackageName(ctx) + "/files");
		}

		return filesDir;
	}

	private static File getExternalFilesDir() {
		File filesDir = null;
		// The external root comes only from the device config and is returned only when the shell
		// check reports it mounted; otherwise null.
		String externalSdCardPath = DeviceInfoService.getDeviceConfig().system.externalSdCardPath;
		if (externalSdCardPath != null && !externalSdCardPath.isEmpty()) {
			if (SystemCommands.isExternalStorageMounted(externalSdCardPath)) {
				filesDir = new File(externalSdCardPath);
			}
		}
		return filesDir;
	}

	public static File getDownloadDir(final Context ctx, String storageType) {
		File downloadDir;
		// Only the exact string "External" selects the SD card; null or any other value means
		// internal storage. With no mounted card the result is null and no folder is created.
		if (storageType != null && storageType.equals("External")) {
			File filesDir = getExternalFilesDir();
			if (filesDir != null)
				downloadDir = new File(filesDir, DOWNLOAD_DIR);
			else
				downloadDir = null;
		} else {
			downloadDir = new File(getInternalFilesDir(ctx), DOWNLOAD_DIR);
		}

		if (downloadDir != null && !downloadDir.exists()) {
			boolean dirCreated = downloadDir.mkdirs();
			Logger.d(TAG, "DownloadDir is " + (dirCreated ? "" : "already ") + "created");
		}

		return downloadDir;
	}

	static File getFontDownloadDir(final Context ctx, String storageType) {
		File downloadDir;
		if (storageType != null && storageType.equals("External")) {
			File filesDir = getExternalFilesDir();
			if (filesDir != null)
				downloadDir = new File(filesDir, DOWNLOAD_DIR + File.separator + FONTS_DOWNLOAD_DIR);
			else
				downloadDir = null;
		} else {
			// Fonts are kept in a fonts folder nested inside media_files on the chosen root.
			downloadDir = new File(getInternalFilesDir(ctx), DOWNLOAD_DIR + File.separator + FONTS_DOWNLOAD_DIR);
		}

		if (downloadDir != null && !downloadDir.exists()) {
			boolean dirCreated = downloadDir.mkdirs();
			Logger.d(TAG, "Font DownloadDir is " + (dirCreated ? "" : "already ") + "created");
		}

		return downloadDir;
	}

	static String getStorageType(Context ctx, File file) {
		if (file != null) {
			File internalFilesDir = FileSystemService.getInternalFilesDir(ctx);
			File externalFilesDir = FileSystemService.getExternalFilesDir();

			// Matched by substring of the absolute path and internal is tested first, so a path
			// under both roots, under neither, or a null file all give "Internal".
			if (internalFilesDir != null && file.getAbsolutePath().contains(internalFilesDir.getAbsolutePath())) {
				return "Internal";
			}
			if (externalFilesDir != null && file.getAbsolutePath().contains(externalFilesDir.getAbsolutePath())) {
				return "External";
			}
		}
		return "Internal";
	}

	public static DownloadPlaces getDownloadPlaces(Context ctx) {
		// Each call rebuilds both places, and getDownloadDir creates the folders as a side effect;
		// the external directory is null when no card is mounted.
		DownloadStorageInfo internalStorage = new DownloadStorageInfo(getDownloadDir(ctx, "Internal"),
				DeviceInfoService.getTotalStorage(), DeviceInfoService.getFreeStorage());
		DownloadStorageInfo externalStorage = new DownloadStorageInfo(getDownloadDir(ctx, "External"),
				DeviceInfoService.getTotalExternalStorageSize(), DeviceInfoService.getFreeExternalStorageSize());

		return new DownloadPlaces(internalStorage, externalStorage);
	}

	static DownloadPlaces getDownloadPlacesForFonts(Context ctx) {
		DownloadStorageInfo internalStorage = new DownloadStorageInfo(new File(getDownloadDir(ctx, "Internal"),
				FONTS_DOWNLOAD_DIR),
				DeviceInfoService.getTotalStorage(), DeviceInfoService.getFreeStorage());
		DownloadStorageInfo externalStorage = new DownloadStorageInfo(new File(getDownloadDir(ctx, "External"),
				FONTS_DOWNLOAD_DIR),
				DeviceInfoService.getTotalExternalStorageSize(), DeviceInfoService.getFreeExternalStorageSize());

		return new DownloadPlaces(internalStorage, externalStorage);
	}

	//endregion

	public static InputStream getFileFromAssetsDirectory(final Context aContext, final String aAssetsFilePath) {
		// Returns null when the asset cannot be opened; the caller owns the stream and must close
		// it.
		InputStream inputStream = null;
		try {
			AssetManager assetManager = aContext.getAssets();
			inputStream = assetManager.open(aAssetsFilePath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return inputStream;
	}

	public static String readFileContentFromAssets(final Context aContext, final String aAssetsFilePath) {
		// A missing asset gives a null stream, which readFileContentToString turns into an empty
		// string.
		return readFileContentToString(getFileFromAssetsDirectory(aContext, aAssetsFilePath));
	}

	private static InputStream getFileFromRawDirectory(final Context aContext, int resourceId) {
		// openRawResource throws Resources.NotFoundException for an unknown id, and nothing here
		// catches it.
		return aContext.getResources().openRawResource(resourceId);
	}

	public static String readFileContentFromRaw(final Context aContext, final int resourceId) {
		String res = readFileContentToString(getFileFromRawDirectory(aContext, resourceId));
		Logger.d(TAG, res);
		return res;
	}

	public static String readFileContent(final String filePath) {
		return readFileContent(new File(filePath));
	}

	static String readFileContent(final File file) {
		// A missing file gives null, unlike the asset readers, which give an empty string.
		String res = null;
		try {
			FileInputStream tInputStream = new FileInputStream(file);
			res = readFileContentToString(tInputStream);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		return res;
	}

	private static String readFileContentToString(final InputStream inputstream) {
		// Uses the platform default charset, and "\n" is written only between lines, so a trailing
		// newline is dropped and CRLF is normalised: "a\r\nb\n" becomes "a\nb". After a read error
		// the lines read so far are still returned.
		String result = "";
		if (inputstream != null) {
			StringBuilder builder = new StringBuilder();
			InputStreamReader inputstreamreader = null;
			BufferedReader bufferedreader = null;
			try {
				inputstreamreader = new InputStreamReader(inputstream);
				bufferedreader = new BufferedReader(inputstreamreader);
				String line;
				int lines = 0;
				while ((line = bufferedreader.readLine()) != null) {
					if (lines > 0) {
						builder.append("\n");
					}

					builder.append(line);
					lines++;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Closing the reader also closes the wrapped stream, so the caller's stream is
				// closed here.
				Closer.close(bufferedreader);
				Closer.close(inputstreamreader);
			}

			result = builder.toString();
		}
		return result;
	}

	public static boolean doesFileInAssetsDirectoryExist(Context aContext, String aFilepath) {
		// Existence is tested by opening the asset; any exception, including a missing file, gives
		// false, and the stream is closed at once.
		boolean result = false;
		InputStream tInputStream = null;
		try {
			AssetManager assetManager = aContext.getAssets();
			tInputStream = assetManager.open(aFilepath);
			result = true;
		} catch (Exception ex) {
			result = false;
			ex.printStackTrace();
		} finally {
			Closer.close(tInputStream);
		}
		return result;
	}

	public static boolean fileExists(File file) {
		boolean resFileExists = false;

		// A file that exists but cannot be read counts as absent; null gives false.
		if (file != null) {
			boolean fileExists = file.exists();
			boolean canRead = file.canRead();

			if (fileExists && canRead) {
				resFileExists = true;
			}
		}

		return resFileExists;
	}

	static File fileExists(DownloadPlaces downloadPlaces, String fileName) {
		// The internal copy wins; the external copy is returned only when the internal one is
		// missing or unreadable, and null when neither qualifies. Resolving may create the
		// download folders.
		File internalStorageFile = getFileOnStorage(downloadPlaces.internalStorage, fileName);
		File externalStorageFile = getFileOnStorage(downloadPlaces.externalStorage, fileName);

		File resultFile = null;
		boolean fileExists = false, canRead = false;
		if (internalStorageFile != null) {
			fileExists = internalStorageFile.exists();
			if (fileExists) {
				canRead = internalStorageFile.canRead();
			}
		}
		if (!fileExists || !canRead) {

			if (externalStorageFile != null) {
				fileExists = externalStorageFile.exists();
				if (fileExists) {
					canRead = externalStorageFile.canRead();
				}
			}
			if (fileExists && canRead) {
				resultFile = externalStorageFile;
			}
		} else {
			resultFile = internalStorageFile;
		}
		return resultFile;
	}

	private static File getFileOnStorage(DownloadStorageInfo storageInfo, String fileName) {
		// A null place, a null directory, or a null or empty name gives null.
		if (storageInfo == null || storageInfo.downloadDir == null || fileName == null || fileName.isEmpty()) {
			return null;
		}
		File file = null;
		boolean dirIsCreated = true;
		// A plain file sitting at the download directory path is deleted so a folder can be made
		// there; mkdir creates one level only, so the parent must exist.
		if (storageInfo.downloadDir.exists() && !storageInfo.downloadDir.isDirectory()) {
			storageInfo.downloadDir.delete();
		}
		if (!storageInfo.downloadDir.exists()) {
			dirIsCreated = storageInfo.downloadDir.mkdir();
		}

		if (dirIsCreated && storageInfo.downloadDir.isDirectory()) {
			file = new File(storageInfo.downloadDir, fileName);
		}
		return file;
	}

	static String getFileExtension(File file) {
		String extension;
		int index;
		if (file != null) {
			String fileName = file.getName();

			// The text after the last dot: "clip.final.mp4" gives "mp4", "README" gives "",
			// ".hidden" gives "hidden".
			index = fileName.lastIndexOf('.');
			if (index == -1) {
				extension = "";
			} else {
				extension = fileName.substring(index + 1);
			}
		} else {
			extension = "";
		}

		return extension;
	}

	static boolean verifyFileSize(File file, long size) {
		boolean isEquals = false;

		// A non-positive expected size never matches, so size 0 always gives false.
		if (file != null && size > 0) {
			long length = file.length();
			isEquals = length == size;
			Logger.d(TAG, "Files have " + (isEquals ? "same size: " + size : "different size: O:" + size + "and L:" + length));
		}

		return isEquals;
	}

	private static String getMD5Sum(File aFile) {
		String returnVal = "";
		InputStream tInputStream = null;
		try {
			tInputStream = new FileInputStream(aFile);
			// Reads in 1 KB chunks, so a large media file is never held in memory whole.
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;

			do {
				numRead = tInputStream.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead > 0);

			byte[] b = complete.digest();

			for (byte aB : b) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading one,
				// giving two lowercase digits per byte: 0x0a becomes "10a", then "0a". The 16
				// digest bytes make 32 characters; an exception leaves the result as "".
				returnVal += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Closer.close(tInputStream);
		}
		return returnVal;
	}

	static void copyFileFromAssetsDirectory(final Context aContext, final String aFilename, final String aDestinationPath) {
		// AssetManager.list returns an empty array for a plain file, so such names go to copyFile,
		// while a directory's children recurse with paths relative to the assets root; an empty
		// name starts from that root.
		String pathToFiles = aDestinationPath + File.separator;
		AssetManager assetManager = aContext.getAssets();
		String[] files;

		try {
			Logger.i(TAG, "copyFileFromAssetsDirectory() " + aFilename);
			files = assetManager.list(aFilename);

			if (files.length == 0) {
				//If it's a file, it won't have any assets "inside" it.
				copyFile(aContext, aFilename, aDestinationPath);
			} else {
				// The httpd folder is created under the destination, along with the asset directory
				// being walked.
				String path = pathToFiles + FileSystemService.ASSETS_DIR_HTTPD;

				// The httpd folder under the destination is checked and created each time a
				// directory is entered.
				Logger.i(TAG, "path=" + path);

				File checkFile = new File(path);

				if (checkFile.exists() == false) {
					boolean isCreateDir = checkFile.mkdirs();
					if (isCreateDir == false) {
						Logger.i(TAG, "could not create dir " + path);
					}
				}
				// Mirrors the asset subdirectory so copyFile can write children at the same
				// relative path.
				new File(pathToFiles + aFilename).mkdirs();

				for (String aFile : files) {
					// At the root, children are named without a leading separator.
					copyFileFromAssetsDirectory(aContext, aFilename.isEmpty() ? aFile : aFilename + File.separator + aFile, aDestinationPath);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static void copyFile(Context aContext, String filename, String aDestinationPath) {
		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		String pathToFiles = aDestinationPath + File.separator;
		AssetManager assetManager = aContext.getAssets();

		try {
			Logger.i(TAG, "copyFile() " + filename);
			in = assetManager.open(filename);

			// Name mapping: a ".jpg" suffix is stripped, so "img/logo.png.jpg" becomes
			// dest/img/logo.png; any path containing index.html goes to dest/httpd/index.html;
			// other paths keep their relative form.
			if (filename.endsWith(".jpg")) {
				newFileName = pathToFiles + filename.substring(0, filename.length() - 4);
			} else if (filename.contains("index.html")) {
				newFileName = pathToFiles + ASSETS_DIR_HTTPD + File.separator + "index.html";
			} else {
				newFileName = pathToFiles + filename;
			}

			// Truncates an existing file; parent folders must already exist. Failures are only
			// logged.
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (Exception e) {
			Logger.e(TAG, "Exception in copyFile() of " + newFileName);
			Logger.e(TAG, "Exception in copyFile() " + e.toString());
		} finally {
			Closer.close(in);
			Closer.close(out);
		}
	}

	static ArrayList<String> readLines(String pathname) {
		// Gives null rather than an empty list when the file is missing or a read fails; an empty
		// file gives an empty list.
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader br = null;
		try {
			File file = new File(pathname);
			FileInputStream fis = new FileInputStream(file);
			//Construct BufferedReader from InputStreamReader
			br = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} catch (FileNotFoundException e) {
			lines = null;
		} catch (IOException e) {
			lines = null;
		} finally {
			Closer.close(br);
		}
		return lines;
	}

	public static void writeToFile(File file, String data, boolean append) {
		FileOutputStream outputStream = null;
		try {
			// Appending adds to the end, otherwise the file is truncated; bytes use the platform
			// default charset, and errors are printed, not thrown.
			outputStream = new FileOutputStream(file, append);
			outputStream.write(data.getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Closer.close(outputStream);
		}
	}


	private static File getSDCardDir(Context aContext) {
		File sdCardDir = null;
		try {
			String state = Environment.getExternalStorageState();
			// Only a mounted card yields the public external root; when unmounted, a remount is
			// attempted but this call still returns null.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				sdCardDir = Environment.getExternalStorageDirectory();
			} else if (Environment.MEDIA_UNMOUNTED.equals(state)) {
				remountSdCardIfNeeded(aContext);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sdCardDir;
	}

	public static File getLogDir(Context aContext) {
		File sdCardDir = getSDCardDir(aContext);
		File logDir = null;
		if (sdCardDir != null) {
			logDir = new File(sdCardDir, "log");
			// The File is returned even if mkdir fails.
			if (!logDir.exists() || !logDir.isDirectory()) {
				boolean dirCreated = logDir.mkdir();
				Logger.d(TAG, "log dir " + (dirCreated ? "created" : "not created"));
			}
		}
		return logDir;
	}

	public static void deleteFilesRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.exists()) {

			if (fileOrDirectory.isDirectory()) {
				// Children go first because File.delete fails on a non-empty directory.
				for (File child : fileOrDirectory.listFiles()) {
					deleteFilesRecursive(child);
				}
			}

			// The entry is first renamed with a millisecond timestamp suffix and the renamed entry
			// deleted; if the rename fails, the original path is deleted directly.
			File renameTo = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
			boolean isRenamed = fileOrDirectory.renameTo(renameTo);
			Logger.i(TAG, fileOrDirectory.getName() + String.format(" was %s renamed", isRenamed ? "to " + renameTo.getName() : " NOT"));

			boolean deleted = false;
			if (isRenamed && renameTo.exists()) {
				deleted = renameTo.delete();
			} else {
				deleted = fileOrDirectory.delete();
			}
			Logger.i(TAG, fileOrDirectory.getAbsolutePath() + String.format(" was %s", deleted ? "deleted" : "NOT deleted"));
		} else {
			Logger.i(TAG, (fileOrDirectory != null ? fileOrDirectory.getAbsolutePath() : "File") + " NOT exists for delete");
		}

	}

	//region Instance Methods
	//region APK

	File getApkDir(Context ctx) {
		File apkDir;
		// While external storage is mounted, APKs go to the public Downloads folder, otherwise to
		// an apk folder under getFilesDir; null comes back only when the folder was missing and
		// mkdir failed.
		File sdcardDir = getSDCardDir(ctx);
		if (sdcardDir != null) {
			apkDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (!apkDir.exists()) {
				boolean t = apkDir.mkdir();
				if (t == true) {
					return apkDir;
				}
			} else {
				return apkDir;
			}
		} else {
			apkDir = new File(getFilesDir(ctx), APK_DIR);

			if (!apkDir.exists()) {
				boolean t = apkDir.mkdir();
				if (t == true) {
					return apkDir;
				}
			} else {
				return apkDir;
			}
		}
		return null;
	}

	void deleteAllDirectoryFiles(File directory, String... exceptedFileNames) {
		// The exception names are passed down as well, so a matching name deeper in the tree is
		// kept, and its non-empty parent folder then fails to delete.
		if (directory != null && directory.isDirectory()) {
			File[] fileList = directory.listFiles();
			if(fileList != null) {
				List<String> exceptedFileNamesList = null;
				if (exceptedFileNames != null) {
					exceptedFileNamesList = Arrays.asList(exceptedFileNames);
				}
				for (File file : fileList) {
					// A null or empty exception list deletes every top-level entry.
					if ((exceptedFileNamesList == null || exceptedFileNamesList.size() <= 0) || !exceptedFileNamesList.contains(file.getName())) {
						deleteRecursive(file, exceptedFileNames);
					}
				}
			}
		}
	}

	void deleteRecursive(DownloadPlaces downloadPlaces, String fileName, String... exceptedFileNames) {
		Logger.d(TAG, "deleteRecursive() called with 3 args");

		if (downloadPlaces != null && fileName != null && !fileName.isEmpty()) {
			// The name is removed from both storage places; resolving it may create the download
			// folders.
			File file = getFileOnStorage(downloadPlaces.internalStorage, fileName);
			deleteRecursive(file, exceptedFileNames);
			file = getFileOnStorage(downloadPlaces.externalStorage, fileName);
			deleteRecursive(file, exceptedFileNames);
		}
	}

	void deleteRecursive(File fileOrDirectory, String... exceptedFileNames) {
		Logger.d(TAG, "deleteRecursive() called with 2 args");

		if (fileOrDirectory != null && fileOrDirectory.exists()) {
			if (exceptedFileNames != null) {
				List<String> exceptedFileNamesList = Arrays.asList(exceptedFileNames);
				// Exceptions compare the bare file name, at any depth.
				if (!exceptedFileNamesList.isEmpty() && exceptedFileNamesList.contains(fileOrDirectory.getName())) {
					return;
				}
			}
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()) {
					deleteRecursive(child, exceptedFileNames);
				}
			}
			File renameTo = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
			boolean isRenamed = fileOrDirectory.renameTo(renameTo);
			Logger.i(TAG, fileOrDirectory.getName() + String.format(" was %s renamed", isRenamed ? "to " + renameTo.getName() : " NOT"));

			boolean deleted = false;
			if (isRenamed && renameTo.exists()) {
				deleted = renameTo.delete();
			} else {
				deleted = fileOrDirectory.delete();
			}
			if (deleted) {
				// After a successful delete, the first entry equal to the deleted name is removed;
				// the break stops the for-each before it iterates a modified list. The list is
				// saved even when nothing matched.
				for (String fileEntry : mDownloadedEntries) {
					if (fileEntry.equals(fileOrDirectory.getName())) {
						mDownloadedEntries.remove(fileEntry);
						break;
					}
				}
				saveDownloadedEntries(mDownloadedEntries);
			}
			Logger.i(TAG, fileOrDirectory.getAbsolutePath() + String.format(" was %s", deleted ? "deleted" : "NOT deleted"));
		} else {
			Logger.i(TAG, (fileOrDirectory != null ? fileOrDirectory.getAbsolutePath() : "File") + " NOT exists for delete");
		}
	}

	public boolean verifyChecksum(File file, String md5) {
		boolean isEquals = false;

		// Needs an existing, readable file and a non-empty expected hash; otherwise the result is
		// false.
		if ((file != null && fileExists(file)) && md5 != null && !md5.isEmpty()) {
			boolean hasAlreadyCalculated = false;
			// An expected hash already on the list counts as verified without reading the file.
			// The list holds hash values, not paths, so any file checked against that hash passes.
			for (String fileEntry : mDownloadedEntries) {
				if (fileEntry.equals(md5)) {
					hasAlreadyCalculated = true;
					Logger.d(TAG, "verifyChecksum() already calculated = [" + fileEntry + "]");
					isEquals = true;
					break;
				}
			}
			if (!hasAlreadyCalculated) {
				String calculatedMd5 = getMD5Sum(file);
				Logger.d(TAG, "verifyChecksum() has: calculatedMd5 = [" + calculatedMd5 + "], md5 = [" + md5 + "]");
				// Case-sensitive comparison against the lowercase hex from getMD5Sum, so an
				// upper-case expected hash never matches.
				isEquals = md5.equals(calculatedMd5);
				if (isEquals) {
					// Added only when not already listed, so this path never creates duplicates.
					mDownloadedEntries.add(md5);
					saveDownloadedEntries(mDownloadedEntries);
				}
			}
		}

		return isEquals;
	}

	boolean verifyChecksumForFile(Model model, File file) {
		boolean isMd5Equals = false;

		if ((model != null) && (file != null && fileExists(file))) {
			// A MediaFile supplies its MD5 sum and a Font its fileHash; any other Model keeps "".
			String md5 = "";
			if (model instanceof MediaFile) {
				md5 = ((MediaFile) model).getMD5Sum();
			} else if (model instanceof Font) {
				md5 = ((Font) model).fileHash;
			}

			boolean hasAlreadyCalculated = false;
			for (String fileEntry : mDownloadedEntries) {
				if (fileEntry.equals(md5)) {
					hasAlreadyCalculated = true;
					Logger.d(TAG, "verifyChecksum() already calculated = [" + fileEntry + "]");
					isMd5Equals = true;
					break;
				}
			}
			if (!hasAlreadyCalculated) {
				// Posted only when hashing is actually about to run, so list hits send no
				// FileCheckingEvent.
				UiBus.getInstance().post(new FileCheckingEvent(model));
				String calculatedMd5 = getMD5Sum(file);
				Logger.d(TAG, "verifyChecksum() has: calculatedMd5 = [" + calculatedMd5 + "], md5 = [" + md5 + "]");
				isMd5Equals = md5.equals(calculatedMd5);
				if (isMd5Equals) {
					mDownloadedEntries.add(md5);
					saveDownloadedEntries(mDownloadedEntries);
				}
			}
		}

		return isMd5Equals;
	}

	//endregion
	//region Storage of downloaded files
	private ArrayList<String> getDownloadedEntries() {
		// A missing key gives an empty list; a parse failure is printed and also leaves the list
		// empty, since entries are added only after fromJSON succeeds.
		ArrayList<String> entries = new ArrayList<>();
		try {
			String entry = LocalStorageService.getInstance().get(KEY_DOWNLOADED_ENTRIES, "");
			if (!entry.isEmpty()) {
				DownloadedEntries model = new DownloadedEntries();
				DownloadedEntries downloadedEntries = model.fromJSON(entry);
				entries.addAll(downloadedEntries.list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entries;
	}

	private void saveDownloadedEntries(ArrayList<String> entries) {
		// The whole list is serialised into one DownloadedEntries model and replaces the value
		// stored under KEY_DOWNLOADED_ENTRIES.
		if (entries != null) {
			DownloadedEntries model = new DownloadedEntries();
			model.list.addAll(entries);
			LocalStorageService.getInstance().put(KEY_DOWNLOADED_ENTRIES, model.toJSON());
		}
	}
	//endregion
	//endregion

}
