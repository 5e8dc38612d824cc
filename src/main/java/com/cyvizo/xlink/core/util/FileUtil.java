/*
 * Static helpers for Android storage paths and text files: creating files and folders, reading and
 * writing strings, listing, copying, renaming and emptying folders. The write and copy helpers
 * call createFile or createDirs first, so missing parent folders are made. Name collisions are
 * resolved by splitting a name with getFileName and getFileType and adding a "-N" counter. Most
 * methods print I/O errors and carry on instead of throwing. Two reading families differ:
 * readFileR decodes raw bytes with the platform charset, while readFileI decodes UTF-8 line by
 * line.
 */
package com.cyvizo.xlink.core.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class FileUtil {
    private static String TAG="FileUtil";
    public static String getRootPath(){
        // Root of shared external storage, not the app-specific folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getAppRootPth( Context context){
        // getExternalFilesDir("") is the app's own folder on external storage. It returns null
        // when that storage is unavailable, and this call then throws NullPointerException.
        return context.getExternalFilesDir("").getAbsolutePath();
    }
    public static File getAppRootFile( Context context){
        return context.getExternalFilesDir("");
    }
    public static String getInternalPath(){
        // Root of the device's data partition, not an app folder.
        return Environment.getDataDirectory().getAbsolutePath();
    }
    public static String getInternalAppPath(Context context){
        // The app-private internal files folder, which needs no storage permission.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 在给定的相对路径中创建一个新的文件
     */
    public static boolean createFile(String path,String fileName)
    {
        // Parent folders are created first. The method returns true whenever the file did not
        // exist beforehand, even if createNewFile then fails and only prints the error.
        File file = new File(path + File.separator + fileName);
        createDirs(path);
        if(!file.exists())
        {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
    public static boolean createFile(String totalPath)
    {
        File file = new File(totalPath);
        // getParent() is null for a bare name with no folder part, so totalPath must include a
        // folder.
        String parentPath = file.getParent();
        createDirs(parentPath);
        if(!file.exists())
        {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public static boolean createDirs(String path)
    {
        File file = new File(path);
        if(!file.exists())
        {
            // Returns true whenever the folder was missing, whether or not mkdirs succeeded; the
            // mkdirs result is only logged.
            boolean isCreated = file.mkdirs();
            Log.i(TAG, "createDirs: 不存在文件夹 开始创建"+isCreated+"--"+path);
            return true;
        }
        else
        {
            Log.i(TAG, "createDirs: 文件夹已存在");
            return false;
        }
    }

    public static boolean deleteFile(String totalPath)
    {
        File file = new File(totalPath);
        // True means the path existed, not that delete succeeded. File.delete does not remove a
        // non-empty folder.
        if(file.exists())
        {
            file.delete();
            return true;
        }
        return false;
    }

    public static void writeFileR(String filePath,String fileName,String content , boolean overwrite){

        File file = new File(filePath + File.separator + fileName);
        if (!file.exists()) {
            createFile(filePath,fileName);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // With overwrite, setLength first trims any longer old content so no tail is left:
            // writing "abc" over "hello" gives "abc". Without overwrite, the bytes go after the
            // current end.
            if (overwrite) {
                raf.setLength(content.length());
                //文件写指针移动到文件开始
                raf.seek(0);
            } else {
                //文件写指针移动到文件尾开始
                raf.seek(raf.length());
            }
            raf.write(content.getBytes());
            raf.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeFileR(String filePath,String fileName,String content){

        File file = new File(filePath + File.separator + fileName);
        if (!file.exists()) {
            createFile(filePath,fileName);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                // Always replaces the content, the same as the overwrite branch of the
                // four-argument form.
                raf.setLength(content.length());
                //文件写指针移动到文件开始
                raf.seek(0);


            raf.write(content.getBytes());
            raf.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void writeFileR(String content,String totalPath){

        File file = new File(totalPath);
        if (!file.exists()) {
            // createFile(totalPath) also makes any missing parent folders.
            createFile(totalPath);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(content.length());
            raf.seek(0);
            raf.write(content.getBytes());
            raf.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing and "" when reading fails. The file is opened
     * read-only. Bytes are decoded with the platform default charset.
     */
    public static String readFileR(String totalPath){
        File file = new File(totalPath);
        if(!file.exists()){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(0);

            // Reads the whole file into one array sized by its current length.
            byte[] data = new byte[(int) raf.length()];
            // An empty file gives a zero-length array, so read returns 0 and the result is "".
            if (raf.read(data) != -1) {
                sb.append(new String(data));
            }
            raf.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String readFileR(String filePath,String fileName){
        // Same null and "" results as the single-path readFileR, with the path built from a folder
        // and a name.
        File file = new File(filePath + File.separator + fileName);
        if(!file.exists()){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(0);

            byte[] data = new byte[(int) raf.length()];
            if (raf.read(data) != -1) {
                sb.append(new String(data));
            }
            raf.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 通过文件绝对路径读取文件 支持中文
     */
    public static String readFileI(String totalPath){
        File file = new File(totalPath);
        if(!file.exists()){
            return null;
        }
        StringBuilder stringBuffer;
        stringBuffer = new StringBuilder("");
        // readLine strips line endings and each line gets "\n" back, so a file holding "a\r\nb"
        // returns "a\nb\n", with a trailing newline even when the file has none.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line ;
            while ((line = bf.readLine()) != null) {
                stringBuffer.append(line);
                stringBuffer.append("\n");
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }

    /**
     * 读取文件 支持中文
     */
    public static String readFileI(String filePath, String fileName){

        // The File(parent, child) constructor joins the two parts itself, and File collapses the
        // doubled separator.
        File file = new File(filePath + File.separator,fileName);
        if(!file.exists()){
            return null;
        }
        StringBuilder stringBuffer;
        stringBuffer = new StringBuilder("");
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line ;
            while ((line = bf.readLine()) != null) {
                stringBuffer.append(line);
                stringBuffer.append("\n");
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }

    /**
     * 将参数 content 写进 filePath + File.separator + fileName 的文件里,文件若存在不覆盖 支持中文 若文件重复自动重命名
     */
    public static void writeFileO(String content,String filePath,String fileName) {
        File file = new File(filePath + File.separator + fileName);
        if(!file.exists())
        {
            createFile(filePath,fileName);
        }
        else
        {
            // The name is taken, so the content goes to a fresh "name-N.type" file that
            // checkRepeatFile has already created empty.
            file = checkRepeatFile(filePath,fileName);
        }
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            OutputStreamWriter osw = new  OutputStreamWriter(fos, StandardCharsets.UTF_8);
            osw.write(content);
            // Closing the writer flushes its buffered, encoded bytes into fos; without it the
            // content could stay unwritten.
            osw.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断文件名是否重复 若文件名重复 则返回新的文件 filePath + fileName ...
     */
    public static File checkRepeatFile(String filePath,String fileName)
    {
        // Example for "log.txt" in "/d": it tries "/d/log-1.txt", "/d/log-2.txt" and so on.
        String newFileName = getFileName(fileName);
        String fileType = getFileType(fileName);
        File newFile=null;
        int i=1;
        while(i < Integer.MAX_VALUE)
        {
            newFile = new File(filePath + File.separator + newFileName+"-"+i+"."+fileType);
            if(!newFile.exists())
            {
                try {
                    // The free name is claimed here by creating the file, so a later call picks
                    // the next number.
                    newFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            i++;
        }
        return newFile;
    }

    public static String getFileName(String filePath)
    {
        String result="";
        if(TextUtils.isEmpty(filePath))
        {
            return result;
        }
        int lastDot = filePath.lastIndexOf(".");
        // Requiring lastDot > 0 means a leading dot counts as no extension: ".bashrc" gives ""
        // both here and in getFileType, and "a.b.c" gives "a.b".
        if(lastDot>0)
        {
            result = filePath.substring(0, lastDot);
        }
        return result;
    }

    public static String getFileType(String filePath)
    {
        String result="";
        if(TextUtils.isEmpty(filePath))
        {
            return result;
        }
        int lastDot = filePath.lastIndexOf(".");
        if(lastDot >0 )
        {
            // Only the part after the last dot is kept, so "a.b.c" gives "c" and "a." gives "".
            result = filePath.substring(lastDot+1);
        }
        return result;
    }


    /**
     * 将参数 content 写进 filePath + File.separator + fileName 的文件里,append 为 false 时覆盖 支持中文
     */
    public static void writeFileO(String content,String filePath,String fileName , boolean append) {
        File file = new File(filePath + File.separator + fileName);
        if(!file.exists())
        {
            createFile(filePath,fileName);
        }
        // With append true, writing continues at the end of the file; with false, the file is
        // truncated first.
        try (FileOutputStream fos = new FileOutputStream(file,append)) {
            OutputStreamWriter osw = new  OutputStreamWriter(fos, StandardCharsets.UTF_8);
            osw.write(content);
            osw.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * 将参数 content 写进 filePath 的文件里,append 为 false 时覆盖 支持中文
     */
    public static void writeFileO(String content,String filePath,boolean append) {
        File file = new File(filePath);
        if(!file.exists())
        {
            // Splits on the last "/" into folder and name. A path with no "/" gives -1, and
            // substring then throws StringIndexOutOfBoundsException.
            int lastSlash = filePath.lastIndexOf("/");
            createFile(filePath.substring(0, lastSlash),filePath.substring(lastSlash + 1));
        }
        try (FileOutputStream fos = new FileOutputStream(file,append)) {
            OutputStreamWriter osw = new  OutputStreamWriter(fos, StandardCharsets.UTF_8);
            osw.write(content);
            osw.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists only the regular files directly inside path, newest modification first; folders are
     * skipped and nothing is recursed. A missing or unreadable folder gives an empty list. A
     * non-empty rootPath is joined in front of each absolute path with a separator.
     */
    public static ArrayList<String> listFilePath(String path,String rootPath){
        File file = new File(path);
        ArrayList<String> list=new ArrayList<>();
        if(file.exists())
        {
            File[] files = file.listFiles();
            if(files != null) {

                //按修改时间排序,最新的在前
                Arrays.sort(files, (o1, o2) -> {
                    // Returns the sign instead of casting the long difference to int, which could
                    // overflow and flip the order.
                    long diff = o2.lastModified() -  o1.lastModified();
                    if (diff > 0)
                        return 1;
                    else if (diff == 0)
                        return 0;
                    else
                        return -1;
                });

                for (int i = 0; i < files.length; i++) {
                    String filePath = files[i].getAbsolutePath();
                    if (!TextUtils.isEmpty(rootPath)) {
                        filePath = rootPath + File.separator + filePath;
                    }
                    if (files[i].isFile()) {
                        list.add(filePath);
                    }
                }
            }
        }
        return list;
    }

    public static ArrayList<String> listFilePath(String path){
        return listFilePath(path, "");
    }

    public static void emptyDir(String path)
    {
        // Works depth-first, because File.delete fails on a non-empty folder. The recursive call
        // deletes and recreates a subfolder empty, so the deleteFile that follows can remove it.
        // Finally path itself is deleted and recreated, which leaves an empty folder.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) emptyDir(child.getPath());
                deleteFile(child.getPath());
            }
        }
        deleteFile(path);
        createDirs(path);
    }

    public static void copyFile(String totalPath)
    {
        File source = new File(totalPath);
        String newFileName = FileUtil.getFileName(source.getName()) ;
        String fileType = getFileType(source.getName());
        // getFileName returns "" when the name has no usable dot, so the full name is kept as the
        // base.
        if (TextUtils.isEmpty(newFileName)) {
            newFileName = source.getName();
        }
        File newFile=null;
        int i=1;
        while(i < Integer.MAX_VALUE)
        {
            // The copy lands next to the source in the same directory: "/d/a.txt"
            // gives "/d/a-1.txt", and "/d/a" gives "/d/a-1".
            newFile = new File(source.getParentFile(), newFileName + "-" + i + (TextUtils.isEmpty(fileType) ? "" : "." + fileType));
            if(!newFile.exists())
            {
                try {
                    // The empty target is claimed before copying, and the copy then writes into it
                    // from the start.
                    newFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            i++;
        }

        try {
            copyFileUsingFileChannels(new File(totalPath),newFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        // Both channels close when the try ends. transferFrom copies from position 0 up to the
        // source size measured at this moment.
        try (FileChannel inputChannel = new FileInputStream(source).getChannel(); FileChannel outputChannel = new FileOutputStream(dest).getChannel()) {
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        }
    }

    public static boolean renameFile(String totalPath,String newName)
    {
        // Returns false when the source is missing. Otherwise it returns File.renameTo's result,
        // and the target always stays in the same parent folder.
        File file = new File(totalPath);
        if (!file.exists())
        {
            return false;
        }
        String parentPath = file.getParent();

        // The extension comes from the new name and is used only on a collision: renaming "x.png"
        // to a taken "b.txt" gives "b-1.txt".
        String fileType = getFileType(newName);
        String fileName = getFileName(newName);
        // newName is used exactly as given when no file has that name.
        File newFile=new File(parentPath + File.separator +newName);
        if(newFile.exists())
        {
            int i=1;
            while(i < Integer.MAX_VALUE)
            {
                newFile = new File(parentPath + File.separator + fileName + "-" + i + "." + fileType);
                if(!newFile.exists())
                {
                    break;
                }
                i++;
            }
        }
        // 改名
        return file.renameTo(newFile);
    }
}
