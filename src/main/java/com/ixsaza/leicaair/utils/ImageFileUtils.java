/*
 * Resolves where the app keeps images and their companion files, and copies, deletes, lists and
 * decodes them. Albums are folders under DCIM/AirLab, and each one has a hidden .leicameta
 * subfolder holding an untouched copy of each image and its .meta.xml metadata. Measurement files
 * live in a parallel Documents/AirLab/<album> folder. Many path getters create missing folders as
 * a side effect and fall back to the public DCIM or Documents folder when creation fails.
 * Overloads without an album name use the current album from DeviceUtils, and loading the class
 * empties the AirLab cache folder once.
 */
package com.ixsaza.leicaair.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixsaza.common.util.FileUtils;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class ImageFileUtils {

    /**
     * Name of the app folder created under both DCIM and Documents.
     */
    public static final String APP_NAME = "AirLab";
    /**
     * The album getAllAlbums always sorts to the front.
     */
    public static final String DEFAULT_ALBUM = "Example Optics";
    /**
     * The leading dot makes FilterAlbum hide this folder from the album list.
     */
    public static final String INTERNAL_IMAGE_FOLDER = ".img";

    static Context _context;

    public static final int MEDIA_TYPE_IMAGE = 1;

    public static final int MEDIA_TYPE_VIDEO = 2;

    public static final String ANDROID_RESOURCE = "android.resource://";

    public static final String FORWARDSLASH = "/";

    public static final String MP4_TYPE = ".mp4";

    /**
     * Hidden per-album subfolder; its dot also keeps FilterAlbum from treating it as an album.
     */
    public static final String META_FOLDER = ".leicameta";
    /**
     * Subfolder of DCIM/AirLab whose files are deleted by cleanCache when the class loads.
     */
    public static final String CACHE_FOLDER = ".cache";

    /**
     * Suffixes are appended to the full image name, extension included, e.g. IMG_1.jpg becomes
     * IMG_1.jpg.meta.xml.
     */
    public static final String META_XML = ".meta.xml";
    public static final String MEASURE_XML = ".mea.xml";

    /**
     * Entries are lowercase; both checks lowercase the extension before comparing.
     */
    public static final List<String> IMAGE_FILE_EXTENSIONS = Arrays.asList("tiff", "tif", "bmp", "jpg", "jpeg", "png");
    public static final List<String> VIDEO_FILE_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv");


    static {
        // Runs once, when the class is first initialized. Besides emptying the cache, it creates
        // DCIM/AirLab/.cache if that folder is missing.
        cleanCache();
    }

    /**
     * Create a file Uri for saving an image or video.
     */
    private static Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    public static String imageRoot() {
        // Resolving the path also creates the current album and its meta folder if they are
        // missing.
        return getAlbumPath(DeviceUtils.getInstance().getCurrentAlbum());
    }

    /**
     * Joins with the platform separator, e.g. ("/a", "b.xml") gives "/a/b.xml".
     */
    public static String combinePaths(String root, String sub) {
        File path = new File(root);
        File combined = new File(path, sub);

        return combined.getPath();
    }

    public static void createFolder(String folderPath) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            // Creates one level only, so the parent must already exist; the result is not checked.
            folder.mkdir(); // create folder
        }
    }

    /**
     * Creates path and then path/folderName with mkdirs, returning null if either step fails. A
     * child that already exists counts as success, so the File is returned.
     */
    public static File createFolder(File path, String folderName) {
        boolean result = true;
        if (!path.exists()) {
            result = path.mkdirs();
        }
        if (!result) {
            return null;
        }

        File newPath = new File(path.getAbsolutePath(), folderName);

        if (!newPath.exists()) {
            result = newPath.mkdirs();
        }

        return result ? newPath : null;
    }

    public static File getSystemPictureFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    public static File getSystemDocumentFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    public static String getFileName(String imageName) {
        int index = imageName.lastIndexOf(".");
        // Requiring index > 0 keeps names such as ".cache" whole; "a.b.jpg" becomes "a.b".
        if (index > 0) {
            imageName = imageName.substring(0, index);
        }
        return imageName;
    }

    /**
     * Returns DCIM/AirLab, or DCIM itself if AirLab can't be created, plus the optional subfolder.
     * With a null or empty folderName, the result is never null. With a subfolder, the result is
     * null if that subfolder can't be created.
     */
    public static File getRootAppFolder(String folderName) {
        File path = createFolder(getSystemPictureFolder(), APP_NAME);

        if (path == null) {
            path = getSystemPictureFolder();
        }

        if (folderName != null && !folderName.isEmpty()) {
            path = createFolder(path, folderName);
        }

        return path;
    }

    /**
     * Same scheme as getRootAppFolder, but under the public Documents folder, where measurement
     * files go.
     */
    public static File getRootMeasurementAppFolder(String folderName) {
        File path = createFolder(getSystemDocumentFolder(), APP_NAME);

        if (path == null) {
            path = getSystemDocumentFolder();
        }

        if (folderName != null && !folderName.isEmpty()) {
            path = createFolder(path, folderName);
        }

        return path;
    }

    public static void renameAlbum(String originalName, String newName) {
        File rootPath = getRootAppFolder(null);
        if (rootPath == null) return;

        File originalPath = new File(rootPath.getAbsolutePath(), originalName);
        File newPath = new File(rootPath.getAbsolutePath(), newName);
        // Nothing happens if newName already exists. Otherwise the album is renamed, or an empty
        // one is made when the original is missing. Only the DCIM album folder is involved, and
        // the renameTo result is ignored.
        if (!newPath.exists()) {
            if (!originalPath.exists()) {
                createFolder(rootPath, newName);
            } else {
                originalPath.renameTo(newPath);
            }
        }
    }

    public static boolean deleteAlbum(String folderName) {
        boolean result = false;
        File rootPath = getRootAppFolder(null);
        if (rootPath.exists()) {
            File folderPath = new File(rootPath.getAbsolutePath(), folderName);
            // Returns true as soon as the folder existed, whatever the outcome of the individual
            // deletes.
            if (folderPath.exists()) {
                deleteRecursive(folderPath);
                result = true;
            }
        }
        return result;
    }

    /**
     * Deletes children before the folder itself, because File.delete only removes empty
     * directories. requireNonNull throws if a directory's listing can't be read.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : Objects.requireNonNull(fileOrDirectory.listFiles())) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    public static boolean isAlbumExist(String albumName) {
        File rootPath = getRootAppFolder(null);
        return new File(rootPath, albumName).exists();
    }

    /**
     * Returns the album path only when both the album folder and its meta folder exist or could be
     * made. Otherwise it returns the DCIM path, so callers may end up working in DCIM directly.
     */
    public static String getAlbumPath(String folderName) {
        File path = getRootAppFolder(folderName);
        if (path != null) {
            File metaFolder = createFolder(path, META_FOLDER);
            if (metaFolder != null) {
                return path.getAbsolutePath();
            }
            return getSystemPictureFolder().getAbsolutePath();
        }
        return getSystemPictureFolder().getAbsolutePath();
    }

    /**
     * Documents/AirLab/<album>, with a meta folder whose creation result is ignored. Falls back to
     * Documents if the album folder fails.
     */
    public static String getNewMeasurementPath(String folderName) {
        File path = getRootMeasurementAppFolder(folderName);
        if (path != null) {
            createFolder(path, META_FOLDER);
            return path.getAbsolutePath();
        }
        return getSystemDocumentFolder().getAbsolutePath();
    }


    public static ArrayList<String> getAllAlbums() {
        ArrayList<String> albumList = new ArrayList<>();
        File rootPath = getRootAppFolder(null);
        if (rootPath.exists() && rootPath.isDirectory()) {
            // FilterAlbum keeps only directories whose names do not start with a dot.
            File[] dirs = rootPath.listFiles(new FilterAlbum());
            if (dirs != null) {
                // sort folder: default folder first, the rest sort by name
                Arrays.sort(dirs, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        // Folder names within one directory are unique, so at most one side can be
                        // the default album.
                        if (file1.getName().equals(DEFAULT_ALBUM)) {
                            return -1;
                        } else if (file2.getName().equals(DEFAULT_ALBUM)) {
                            return 1;
                        } else {
                            return file1.getName().compareTo(file2.getName());
                        }
                    }
                });
                for (File file : dirs) {
                    albumList.add(file.getName());
                }
            }
        }
        return albumList;
    }

    //region [private data path]
    public static String getDataFilePath(Context context, String filename) {
        // Path inside the app's private files directory; no file is created.
        return context.getFileStreamPath(filename).getAbsolutePath();
    }
    //endregion

    //region [private cache path]

    public static String getCacheFilePath(Context context, String cacheFilename) {
        File cacheFolder = context.getCacheDir();
        File cacheFilePath = new File(cacheFolder, cacheFilename);

        return cacheFilePath.getAbsolutePath();
    }
    //endregion

    //region [copy image to internal folder]
    public static String getInternalImageFilePath(String imageFilename) {
        File imageFolder = getRootAppFolder(INTERNAL_IMAGE_FOLDER);
        File imageFilePath = new File(imageFolder, imageFilename);

        return imageFilePath.getAbsolutePath();
    }

    public static String copyImageToInternalFolder(String sourceImagePath) {
        String newImageName = UUID.randomUUID().toString();
        // The new name is a random UUID, a dot, and whatever FileUtils.getFileExtension gives for
        // the source. Only this bare name is returned, or null if the copy fails;
        // getInternalImageFilePath turns it back into a full path.
        newImageName = newImageName + "." + FileUtils.getFileExtension(sourceImagePath);
        String destinationPath = getInternalImageFilePath(newImageName);
        if (FileUtils.copyFile(sourceImagePath, destinationPath)) {
            return newImageName;
        }
        return null;
    }

    //endregion

    public static void cleanCache() {
        File cacheFolder = getRootAppFolder(CACHE_FOLDER);
        if (cacheFolder == null) return;
        // Deletes direct children only. A non-empty subfolder stays, and delete just prints false
        // for it.
        File[] listFiles = cacheFolder.listFiles();
        if (null != listFiles) {
            for (File child : listFiles) {
                System.out.println(child.getAbsolutePath());
                System.out.println(child.delete());
            }
        }
    }

    //region [Delete image]
    public static void deleteAlbumImage(String imageName) {
        // Removes the four files of one image in the current album: the visible image, its
        // original copy, its measurement XML in Documents, and its metadata XML.
        FileUtils.deleteFile(getImageFullPath(imageName));
        FileUtils.deleteFile(getOriginalImageFullPath(imageName));
        FileUtils.deleteFile(getMeasurementFilePath(imageName));
        FileUtils.deleteFile(getImageMetaDataFilePath(imageName));
    }

    public static boolean isImageExist(String destinationAlbum, String imageName) {
        String destinationImage = getImageFullPath(destinationAlbum, imageName);
        return FileUtils.isFileExist(destinationImage);
    }

    public static boolean copyAlbumImage(String sourceAlbum, String destinationAlbum, String imageName) {
        String sourceImage = getImageFullPath(sourceAlbum, imageName);
        String destinationImage = getImageFullPath(destinationAlbum, imageName);
        // Companion files are copied only after the main image copied. Their copy results are
        // ignored, since an image may lack some of them, and the return value reflects the main
        // image alone.
        if (FileUtils.copyFile(sourceImage, destinationImage)) {
            String sourceOrgImage = getOriginalImageFullPath(sourceAlbum, imageName);
            String destinationOrgImage = getOriginalImageFullPath(destinationAlbum, imageName);
            FileUtils.copyFile(sourceOrgImage, destinationOrgImage);

            String sourceMeasurementPath = getMeasurementFilePath(sourceAlbum, imageName);
            String destinationMeasurementPath = getMeasurementFilePath(destinationAlbum, imageName);
            FileUtils.copyFile(sourceMeasurementPath, destinationMeasurementPath);

            String sourceImageMetaPath = getImageMetaDataFilePath(sourceAlbum, imageName);
            String destinationImageMetaPath = getImageMetaDataFilePath(destinationAlbum, imageName);
            FileUtils.copyFile(sourceImageMetaPath, destinationImageMetaPath);
            return true;
        }
        return false;
    }
    //endregion

    public static String getVideoMetaFilePath(String albumName, String imageName) {
        String rootImagePath = getAlbumMetaPath(albumName);

        // Uses the .mea.xml suffix in the DCIM meta folder, the same place
        // getCalibratedCameraSettingsFilePath uses. Unlike that method, imageName is not reduced
        // to its last path component here.
        return combinePaths(rootImagePath, imageName + MEASURE_XML);
    }

    public static String getAlbumMetaPath(String albumName) {
        String rootImagePath = getAlbumPath(albumName);
        // <album>/.leicameta; getAlbumPath normally creates it, but on the DCIM fallback this path
        // may not exist.
        File albumMetaPath = new File(rootImagePath, META_FOLDER);

        return albumMetaPath.getAbsolutePath();
    }

    public static String getMeasurementPath(String albumName) {
        // Unlike getMeasurementFilePath, this points at the meta subfolder of the Documents album
        // folder.
        String rootImagePath = getNewMeasurementPath(albumName);
        File albumMetaPath = new File(rootImagePath, META_FOLDER);

        return albumMetaPath.getAbsolutePath();
    }

    public static String getImageFullPath(String imageName) {
        return getImageFullPath(DeviceUtils.getInstance().getCurrentAlbum(), imageName);
    }

    public static String getMeasurementFilePath(String imageName) {
        return getMeasurementFilePath(DeviceUtils.getInstance().getCurrentAlbum(), imageName);
    }

    public static String getImageMetaDataFilePath(String imageName) {
        return getImageMetaDataFilePath(DeviceUtils.getInstance().getCurrentAlbum(), imageName);
    }

    public static String getOriginalImageFullPath(String imageName) {
        return getOriginalImageFullPath(DeviceUtils.getInstance().getCurrentAlbum(), imageName);
    }

    public static String getImageFullPath(String albumName, String imageName) {
        String rootImagePath = getAlbumPath(albumName);
        // Only the last path component is kept, so full paths work too: for album A,
        // "/x/y/IMG_1.jpg" maps to DCIM/AirLab/A/IMG_1.jpg.
        imageName = new File(imageName).getName();

        File imagePath = new File(rootImagePath, imageName);

        return imagePath.getAbsolutePath();
    }

    public static String getOriginalImageFullPath(String albumName, String imageName) {
        String orginalImageRootPath = getAlbumMetaPath(albumName);
        imageName = new File(imageName).getName();
        // The original copy keeps the image's own name, e.g. DCIM/AirLab/A/.leicameta/IMG_1.jpg.
        File originalImagePath = new File(orginalImageRootPath, imageName);

        return originalImagePath.getAbsolutePath();
    }

    public static String getMeasurementFilePath(String albumName, String imageName) {
        String rootImagePath = getNewMeasurementPath(albumName);
        imageName = new File(imageName).getName();
        // Sits directly in Documents/AirLab/<album>, not its meta folder, e.g.
        // Documents/AirLab/A/IMG_1.jpg.mea.xml.
        File imageMetaDataPath = new File(rootImagePath, imageName + MEASURE_XML);

        return imageMetaDataPath.getAbsolutePath();
    }

    public static String getImageMetaDataFilePath(String albumName, String imageName) {
        String rootImagePath = getAlbumMetaPath(albumName);
        imageName = new File(imageName).getName();
        // E.g. DCIM/AirLab/A/.leicameta/IMG_1.jpg.meta.xml; hasImageMetaData checks this same
        // path.
        File imageMetaDataPath = new File(rootImagePath, imageName + META_XML);

        return imageMetaDataPath.getAbsolutePath();
    }

    public static String getImageMetaDataFolderPath(String imageName) {
        String rootImagePath = getAlbumMetaPath(DeviceUtils.getInstance().getCurrentAlbum());

        // imageName is joined as given, without stripping directories or adding a suffix.
        return combinePaths(rootImagePath, imageName);
    }

    public static boolean hasImageMetaData(String imageName) {
        return hasImageMetaData(DeviceUtils.getInstance().getCurrentAlbum(), imageName);
    }

    public static boolean hasImageMetaData(String album, String imageName) {
        String rootImagePath = getAlbumMetaPath(album);
        File imageMetaDataPath = new File(rootImagePath, new File(imageName).getName() + META_XML);

        return imageMetaDataPath.exists();
    }

    public static String getCalibratedCameraSettingsFilePath(String albumName, String imageName) {
        String imageRootPath = getAlbumMetaPath(albumName);
        File imageMetaDataPath = new File(imageRootPath, new File(imageName).getName() + MEASURE_XML);
        return imageMetaDataPath.getAbsolutePath();
    }

    //region [verify original image]
    public static void verifyOriginalImage(String imageName) {
        String imageFullPath = getImageFullPath(imageName);
        String databaseImageFullPath = getOriginalImageFullPath(imageName);
        // The copy is made only when no original exists yet, so later calls never overwrite the
        // first saved version. This must run before the visible image is edited for the first
        // time.
        if (new File(imageFullPath).exists() && !new File(databaseImageFullPath).exists()) {
            FileUtils.copyFile(imageFullPath, databaseImageFullPath);
        }
    }

    //endregion

    //region [restore original image]

    public static void restoreOriginalImage(String imageName) {
        String databaseImageFullPath = getOriginalImageFullPath(imageName);
        // Overwrites the visible image with the saved original; the original itself is kept, so
        // restoring can be repeated.
        if (new File(databaseImageFullPath).exists()) {
            String imageFullPath = getImageFullPath(imageName);
            FileUtils.copyFile(databaseImageFullPath, imageFullPath);
        }
    }

    //endregion

    public static Uri resIdToUri(int resId) {
        return Uri.parse(ANDROID_RESOURCE + DeviceUtils.getInstance().getResources().getResourcePackageName(resId)
                + FORWARDSLASH + resId);
    }

    public static ArrayList<String> getFilePaths(Context context) {
        ArrayList<String> filePaths = new ArrayList<String>();

        File directory = new File(imageRoot());

        // create directory if doesn't exist
        if (!directory.exists() && !directory.mkdirs()) {
            LMSLog.d("failed to create directory");
        }

        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                // File's natural order compares path strings, so the list is alphabetical by name
                // within the album.
                Arrays.sort(files);
            }

            if (files != null && files.length > 0) {
                // loop through all the files and the directories
                for (File file : files) {
                    String fullName = file.getAbsolutePath();
                    // Only names with an image or video extension are kept; subfolders such as
                    // .leicameta have none and drop out.
                    if (fileIsAnImage(fullName) || fileIsVideo(fullName))
                        filePaths.add(fullName);

                }
            } else {
                LMSLog.d("No image to display");
            }
        } else {
            // The context is needed only for this dialog, shown when the album path is not a
            // directory.
            CustomAlertDialog alertDialog = new CustomAlertDialog(context, getString(R.string.DirectoryNotFound),
                    getString(R.string.ImageDirectoryNotFound));
            alertDialog.setButton(R.string.OK, DialogInterface.BUTTON_POSITIVE, null);

            alertDialog.show();
        }

        return filePaths;
    }

    protected static String getString(int id) {
        return DeviceUtils.getInstance().getResources().getString(id);
    }

    public static boolean fileIsAnImage(String fullName) {
        // With no dot, lastIndexOf returns -1, so the whole name is taken as the extension.
        // "IMG.JPG" gives "jpg" and counts as an image.
        String extension = fullName.substring(fullName.lastIndexOf(".") + 1, fullName.length());

        if (IMAGE_FILE_EXTENSIONS.contains(extension.toLowerCase(Locale.getDefault()))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean fileIsVideo(String fullName) {
        // Null and one-character strings count as non-video; otherwise the same last-dot rule as
        // fileIsAnImage applies.
        if (fullName != null && fullName.length() > 1) {
            String fileExtension = fullName.substring(fullName.lastIndexOf(".") + 1);
            return VIDEO_FILE_EXTENSIONS.contains(fileExtension.toLowerCase(Locale.getDefault()));
        }
        return false;
    }

    /**
     * Create a File for saving an image or video.
     */
    public static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(imageRoot());

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            LMSLog.d("failed to create directory");
            return null;
        }

        // Create a media file name
        String timeStamp = getTimeStamp();
        File mediaFile;
        // Only the File object is built; nothing is written to disk. Unknown types and a folder
        // that can't be created both yield null.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + MP4_TYPE);
        } else {
            return null;
        }

        return mediaFile;
    }

    private static String getTimeStamp() {
        // Second resolution in the default time zone, so two files of one type made in the same
        // second get the same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    public static Bitmap loadImageFromVideo(String videoPath) {
        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        // Draws the play icon on a mutable copy, because the thumbnail itself may not be drawable
        // on. The original is recycled, and null is returned when no thumbnail could be made. For
        // a 320x240 thumbnail and a 64x64 icon, the icon's top-left is at (128, 88).
        if (bMap != null) {
            Bitmap mutableBitmap = bMap.copy(bMap.getConfig(), true);
            Bitmap playIcon = BitmapFactory.decodeResource(DeviceUtils.getInstance().getResources(), R.drawable.playvideo, null);
            Canvas canvas = new Canvas(mutableBitmap);
            // draw the play icon centered on the thumbnail
            canvas.drawBitmap(playIcon, (mutableBitmap.getWidth() - playIcon.getWidth()) / 2, (mutableBitmap.getHeight() - playIcon.getHeight()) / 2, null);
            bMap.recycle();
            bMap = mutableBitmap;
        }
        return bMap;
    }

    public static Bitmap loadImageFromFile(String imgPath, int reqWidth, int reqHeight) {
        try {
            if (ImageFileUtils.fileIsVideo(imgPath)) {
                return loadImageFromVideo(imgPath);
            }

            // Decode image size
            File f = new File(imgPath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the dimensions into outWidth and outHeight without
            // allocating pixels, so the file is opened twice.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }


            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Doubles scale while halving once more still meets both requested sizes. For
            // 4000x3000 with 500x500 requested: scale 2 gives 1000x750, scale 4 gives 500x375,
            // then 375 < 500 stops the loop. Scale 4 decodes to about 1000x750.
            while (o.outWidth / scale / 2 >= reqWidth && o.outHeight / scale / 2 >= reqHeight) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void mergeMeasurement(Bitmap image, List<CustomShapeDrawable> shapes) {
        // Shapes are drawn straight onto the given bitmap, which Canvas requires to be mutable;
        // nothing is returned.
        Canvas measurementLayer = new Canvas(image);
        for (CustomShapeDrawable shape : shapes) {
            shape.draw(measurementLayer);
        }
    }

    public static Bitmap convertToMutable(Context context, Bitmap imgIn) {
        int width = imgIn.getWidth();
        int height = imgIn.getHeight();
        Bitmap.Config configBmp = imgIn.getConfig();
        File cacheDir = context.getCacheDir();
        // this is the file going to use temporally to save the bytes.
        // This file will not be a image, it will store the raw image data.
        File file = null;
        try {
            // Create an new file that we can write and read.
            file = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDir);

            file.deleteOnExit();
            // Create a new memory mapped file too
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel channel = randomAccessFile.getChannel();
            // The buffer holds the raw pixels, rowBytes times height; a 100x50 ARGB_8888 bitmap
            // needs 400 * 50 = 20000 bytes. Keeping them in a mapped file lets the source be
            // recycled before the new bitmap is allocated.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);

            // recycle the source bitmap, this will be no longer used.
            imgIn.recycle();

            // create a bitmap to read the bytes
            imgIn = Bitmap.createBitmap(width, height, configBmp);
            map.position(0);
            // this will create a bitmap from the data in file.
            imgIn.copyPixelsFromBuffer(map);
            channel.close();
            randomAccessFile.close();
            file.delete();

            // The returned bitmap is a new mutable one, and the caller's original has been
            // recycled, so it must not be used again.
            return imgIn;
        } catch (Exception e) {
            LMSLog.e(e.getMessage());
        } finally {
            if (file != null) {
                file.delete();
            }
        }
        return null;
    }

    public static Bitmap loadImageFromResource(Resources resources, int resourceId, int reqWidth, int reqHeight) {
        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);


        // Find the correct scale value. It should be the power of 2.
        int scale = 1;
        while (options.outWidth / scale / 2 >= reqWidth && options.outHeight / scale / 2 >= reqHeight) {
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // Unlike loadImageFromFile, the result is decoded directly as a mutable ARGB_8888 bitmap,
        // ready for drawing.
        o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o2.inMutable = true;
        o2.inSampleSize = scale;
        return BitmapFactory.decodeResource(resources, resourceId, o2);
    }

    public static String getImageFilename(String filePath) {
        // Text after the last "/"; a string with no slash is returned whole.
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    static class FilterAlbum implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Skips plain files and every dot-named folder such as .img, .cache or .leicameta.
            return file.isDirectory() && !file.getName().startsWith(".");
        }
    }
}
