/*
 * Lists recordings and pictures on a camera's SD card. Each public search method handles only
 * M7_TYPE_NB and M7_TYPE_NB_P2P cameras and returns an empty list for any other model. It fetches
 * the listing through M7NB, either over the P2P server handle or by address and port using the P2P
 * IP or the LAN IP. The reply is parsed by format: an HTML directory table for SearchFiles, XML
 * items attributes for SearchFiles_AJ, and VideoClip elements for SearchFiles_HV, each giving
 * M7SDCardFileInfo entries. Every result then goes through SortFiles, newest first.
 */
package com.ralvazo.m7.common;

import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7SDCardFileInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class M7SearchSDCard {
    public static final String TAG = "M7/M7SearchSDCard";

    /**
     * Parses the reply as a list of items elements without checking any result code. A null or
     * empty reply leaves the list empty.
     */
    public static ArrayList<M7SDCardFileInfo> SearchFiles_AJ(
            M7CameraInfo cameraInfo, String path, long p2pServerHandle,
            boolean udpMode, int timeout, boolean use_p2p_ip)
    {
        ArrayList<M7SDCardFileInfo> files = new ArrayList<M7SDCardFileInfo>();

        if(cameraInfo.getModel() != M7CameraInfo.M7_TYPE_NB &&
                cameraInfo.getModel() != M7CameraInfo.M7_TYPE_NB_P2P)
        {
            return files;
        }

        M7Common.M7Debug(TAG, "loading " + path);

        String response;
        // The P2P handle is used only when UDP mode is on and no P2P IP is requested; use_p2p_ip
        // takes precedence over udpMode.
        if (udpMode && !use_p2p_ip)
        {
            response = M7NB.getParamP2P(p2pServerHandle, cameraInfo.getUid(), cameraInfo.getPwd(), path, timeout);
        }
        else
        {
            response = M7NB.getParam(use_p2p_ip ? cameraInfo.getP2pip() : cameraInfo.getIp(), cameraInfo.getPort(), cameraInfo.getUid(), cameraInfo.getPwd(), path, timeout);
        }

        if (response != null && response != "")
        {
            M7Common.M7Debug(TAG, "sdcard response: " + response.length() + " - " + response);
            ParseFiles_AJ(response, files);
        }
        else
        {
            M7Common.M7Debug(TAG, "sdcard error response: " + response);
        }

        SortFiles(files);

        return files;
    }

    /**
     * Uses the same fetch as SearchFiles_AJ, but parses entries only when the result element's
     * code attribute reads 200. The default passed for that lookup is 0, so a reply without the
     * attribute is logged as an error and yields an empty list.
     */
    public static ArrayList<M7SDCardFileInfo> SearchFiles_HV(
            M7CameraInfo cameraInfo, String path, long p2pServerHandle,
            boolean udpMode, int timeout, boolean use_p2p_ip)
    {
        ArrayList<M7SDCardFileInfo> files = new ArrayList<M7SDCardFileInfo>();

        if(cameraInfo.getModel() != M7CameraInfo.M7_TYPE_NB &&
                cameraInfo.getModel() != M7CameraInfo.M7_TYPE_NB_P2P)
        {
            return files;
        }

        M7Common.M7Debug(TAG, "loading " + path);

        String response;
        if (udpMode && !use_p2p_ip)
        {
            response = M7NB.getParamP2P(p2pServerHandle, cameraInfo.getUid(), cameraInfo.getPwd(), path, timeout);
        }
        else
        {
            response = M7NB.getParam(use_p2p_ip ? cameraInfo.getP2pip() : cameraInfo.getIp(), cameraInfo.getPort(), cameraInfo.getUid(), cameraInfo.getPwd(), path, timeout);
        }

        if (response != null && response != "")
        {
            if (M7NB.GetXmlAttrInt(response, "result", "code", 0) == 200)
            {
                M7Common.M7Debug(TAG, "sdcard response: " + response.length() + " - " + response);

                ParseFiles_HV(response, files);
            }
            else
            {
                M7Common.M7Debug(TAG, "sdcard error response: " + response);
            }
        }
        else
        {
            M7Common.M7Debug(TAG, "sdcard error response: " + response);
        }

        SortFiles(files);

        return files;
    }

    /**
     * Fetches an HTML directory listing. The request and the raw reply are logged only on the P2P
     * path.
     */
    public static ArrayList<M7SDCardFileInfo> SearchFiles(
            M7CameraInfo cameraInfo, String path, long p2pServerHandle,
            boolean udpMode, int timeout, boolean use_p2p_ip)
    {
        ArrayList<M7SDCardFileInfo> files = new ArrayList<M7SDCardFileInfo>();

        if(cameraInfo.getModel() != M7CameraInfo.M7_TYPE_NB &&
                cameraInfo.getModel() != M7CameraInfo.M7_TYPE_NB_P2P)
        {
            return files;
        }

        path.compareToIgnoreCase("/sd/");

        String response;

        if (udpMode && !use_p2p_ip)
        {
            M7Common.M7Debug(TAG, "loading " + path);

            response = M7NB.getParamP2P(p2pServerHandle, cameraInfo.getUid(), cameraInfo.getPwd(), path, timeout);

            M7Common.M7Debug(TAG, "loading " + path + ", result " + response);
        }
        else
        {
            response = M7NB.getParam(use_p2p_ip ? cameraInfo.getP2pip() : cameraInfo.getIp(), cameraInfo.getPort(), cameraInfo.getUid(), cameraInfo.getPwd(), path, timeout);
        }

        if (response != null && response != "")
        {
            // parent entries are never listed
            ParseFiles(response, files, false);
        }
        else
        {
            M7Common.M7Debug(TAG, "sdcard no response");
        }

        SortFiles(files);

        return files;
    }


    /**
     * Parses listing times in dd-MMM-yyyy HH:mm form with English month abbreviations. Text that
     * does not match gives null, and SortFiles moves such entries to the front. A fresh formatter
     * per call means callers share no SimpleDateFormat state.
     */
    private static Date ParseDateTime(String dateT)
    {
        SimpleDateFormat dytf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);
        Date date;

        try
        {
            date = dytf.parse(dateT);
        }
        catch (ParseException e)
        {
            date = null;
        }

        return date;
    }

    /**
     * Parses start_time attributes in yyyy-MM-dd HH:mm:ss form; text that cannot be parsed gives
     * null.
     */
    private static Date ParseDateTime_AJ(String dateT)
    {
        SimpleDateFormat dytf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date;

        try
        {
            date = dytf.parse(dateT);
        }
        catch (ParseException e)
        {
            date = null;
        }

        return date;
    }

    /**
     * Parses the 14-digit yyyyMMddHHmmss time cut out of an HV session name; text that cannot be
     * parsed gives null.
     */
    private static Date ParseDateTime_HV(String dateT)
    {
        SimpleDateFormat dytf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date;

        try
        {
            date = dytf.parse(dateT);
        }
        catch (ParseException e)
        {
            date = null;
        }

        return date;
    }

    /**
     * Drops one trailing slash, so "video/" becomes "video" and "video//" becomes "video/". Null,
     * empty or slash-free names come back unchanged.
     */
    private static String StringTrimDirectory(String directory)
    {
        if (directory != null &&
                directory.length() > 0 &&
                directory.substring(directory.length() - 1).compareToIgnoreCase("/") == 0)
        {
            return directory.substring(0, directory.length() - 1);
        }

        return directory;
    }

    /**
     * For a path ending in "/..", returns everything up to and including the slash before the last
     * real component. For example, "/sd/video/.." is scanned back from index 8 to the slash at
     * index 3 and returns "/sd/". Paths without that ending come back unchanged, as does "/.."
     * itself, where the scan has nothing to visit.
     */
    private static String StringGetParentDirectory(String filepath)
    {
        if (filepath != null &&
                filepath.length() >= "/..".length() &&
                filepath.substring(filepath.length() - "/..".length())
                        .compareToIgnoreCase("/..") == 0)
        {
            for (int i = filepath.length() - "/..".length() - 1; i >= 0; i--)
            {
                if (filepath.substring(i, i + 1).compareToIgnoreCase("/") == 0)
                {
                    return filepath.substring(0, i + 1);
                }
            }
        }
        return filepath;
    }

    /**
     * Case-insensitive suffix test, so "CLIP.MP4" ends with ".mp4". Null arguments, or a suffix
     * longer than the string, give false.
     */
    private static boolean StringEndWith(String s, String suffix)
    {
        if (s != null &&suffix != null && suffix.length() <= s.length())
        {
            String tmp = s.substring(s.length() - suffix.length());
            return (suffix.compareToIgnoreCase(tmp) == 0);
        }
        return false;
    }

    /**
     * Reads one table row of the form <tr><td><a
     * href="PATH">NAME</a></td><td>&nbsp;TIME</td><td>&nbsp;&nbsp;SIZE</td, filling file field by
     * field as each marker is found. Any missing marker returns false. The SIZE cell sets the
     * kind: [DIRECTORY] marks a directory, "-" marks a parent link kept only when includeParent is
     * set, and anything else is a file kept only with a known video or picture extension. A false
     * result can leave file partly filled, so callers discard it.
     */
    private static boolean ParseLine(String line, M7SDCardFileInfo file, boolean includeParent)
    {
        String HEAD_START = "<tr><td><a href=\"";
        int startIndex = line.indexOf(HEAD_START);
        if (startIndex < 0)
        {
            return false;
        }
        startIndex += HEAD_START.length();

        // filename & filepath
        int endIndex = line.indexOf("\">", startIndex);
        if (endIndex >= 0)
        {
            String filepathFull = line.substring(startIndex, endIndex);

            file.setFilePath(filepathFull);

            startIndex = endIndex + 2;

            endIndex = line.indexOf("</a>", startIndex);
            if (endIndex >= 0)
            {
                String filename = line.substring(startIndex, endIndex);

                file.setFileName(filename);

                startIndex = endIndex + 4;

                String HEAD_MOD_TIME = "</td><td>&nbsp;";
                endIndex = line.indexOf(HEAD_MOD_TIME, startIndex);
                if (endIndex >= 0)
                {
                    startIndex = endIndex + HEAD_MOD_TIME.length();

                    String datetime;

                    endIndex = line.indexOf("</td>", startIndex);
                    if (endIndex >= 0)
                    {
                        datetime = line.substring(startIndex, endIndex);

                        file.setModifiedTime(ParseDateTime(datetime));

                        startIndex = endIndex + "</td>".length();

                        String HEAD_SIZE = "<td>&nbsp;&nbsp;";
                        endIndex = line.indexOf(HEAD_SIZE, startIndex);

                        if (endIndex >= 0)
                        {
                            startIndex = endIndex + HEAD_SIZE.length();

                            // Only "</td" is searched here, so the size ends at the next cell
                            // close whatever follows it.
                            endIndex = line.indexOf("</td", startIndex);
                            if (endIndex >= 0)
                            {
                                String filesize = line.substring(startIndex, endIndex);
                                file.setFileSize(filesize);

                                file.setParent(false);

                                if (file.getFileSize().compareToIgnoreCase("[DIRECTORY]") == 0)
                                {   // directory
                                    file.setFileSize("");
                                    // A trailing slash on the directory name, if present, is
                                    // removed.
                                    file.setFileName(StringTrimDirectory(file.getFileName()));
                                    file.setDirectory(true);
                                    return true;
                                }
                                else if (file.getFileSize().compareToIgnoreCase("-") == 0)
                                {   // parent
                                    // Without includeParent the row falls through to the final
                                    // return false and is dropped.
                                    if (includeParent)
                                    {
                                        file.setParent(true);
                                        file.setFileSize("");
                                        file.setDirectory(true);
                                        file.setFileName("Parent ...");
                                        // The link is replaced by the real parent path. Its time
                                        // is cleared, which places this entry at the front after
                                        // SortFiles.
                                        file.setFilePath(StringGetParentDirectory(file.getFilePath()));
                                        file.setModifiedTime(null);
                                        return true;
                                    }
                                }
                                else
                                {   // file
                                    // .avi and .mp4 files are marked as recordings; the picture
                                    // extensions below are marked as not.
                                    if (StringEndWith(file.getFileName(), ".avi") ||
                                            StringEndWith(file.getFileName(), ".mp4"))
                                    {
                                        file.setRecord(true);
                                    }
                                    else if (StringEndWith(file.getFileName(), ".jpg") ||
                                            StringEndWith(file.getFileName(), ".png") ||
                                            StringEndWith(file.getFileName(), ".bmp") ||
                                            StringEndWith(file.getFileName(), ".jpeg"))
                                    {
                                        file.setRecord(false);
                                    }
                                    else
                                    {   // unrecognized file extension
                                        return false;
                                    }

                                    file.setDirectory(false);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the reply row by row. Each slice runs from "<tr><td>" through the next "</td></tr>",
     * gets its own M7SDCardFileInfo, and is added only if ParseLine accepts it. Scanning resumes
     * after the row's end, so rejected rows are skipped. It stops at the first row start that has
     * no end, or when no row start remains.
     */
    private static void ParseFiles(String response, ArrayList<M7SDCardFileInfo> files, boolean includeParent)
    {
        String LINE_END = "</td></tr>";
        int startIndex = 0;
        while (true)
        {
            int start = response.indexOf("<tr><td>", startIndex);
            if (start < 0)
            {
                M7Common.M7Debug(TAG, "ParseFiles : no start : " + start);
                break;
            }

            int end = response.indexOf(LINE_END, start);
            if (end > 0)
            {
                end += LINE_END.length();

                String line = response.substring(start, end);
                M7Common.M7Debug(TAG, "ParseLine: " + line);

                M7SDCardFileInfo file = new M7SDCardFileInfo();
                if (ParseLine(line, file, includeParent))
                {
                    M7Common.M7Debug(TAG, "ParseLine ok: " + file.getFileName());
                    files.add(file);
                }
                startIndex = end;
            }
            else
            {
                M7Common.M7Debug(TAG, "ParseFiles : no end : " + start);
                break;
            }
        }
    }

    /**
     * Each pass reads one items element into a recording entry. It then cuts response past the
     * "/>" after the current index, so the next search and the M7NB lookups run on the remaining
     * text. The loop ends when no "/>" or no further "<items " is found.
     */
    private static void ParseFiles_AJ(String response, ArrayList<M7SDCardFileInfo> files)
    {
        String key = "<items ";
        int index = response.indexOf(key);
        while (index >= 0)
        {
            M7SDCardFileInfo file = new M7SDCardFileInfo();

            file.setParent(false);
            file.setDirectory(false);
            file.setRecord(true);
            String filepathFull = M7NB.GetXmlAttr(response, "items", "filepath");
            filepathFull = "/playback" + filepathFull;
            file.setFilePath(filepathFull);

            String datetime = M7NB.GetXmlAttr(response, "items", "start_time");
            // The file name is the start time with separators removed, so a yyyy-MM-dd HH:mm:ss
            // value becomes yyyyMMddHHmmss.mp4.
            String filename = datetime;
            filename = filename.replaceAll("-", "");
            filename = filename.replaceAll(" ", "");
            filename = filename.replaceAll(":", "");
            filename += ".mp4";
            file.setFileName(filename);

            Date date = ParseDateTime_AJ(datetime);
            file.setModifiedTime(date);

            int filesize = M7NB.GetXmlAttrInt(response, "items", "filesize", 0);

            String filesize_fmt = FileUtils.formatFileSize(filesize);
            file.setFileSize(filesize_fmt);

            files.add(file);

            index = response.indexOf("/>", index);
            if (index >= 0)
            {
                index += "/>".length();
                response = response.substring(index);
                index = response.indexOf(key);
            }
        }
    }

    /**
     * Each pass reads one VideoClip element into a recording entry whose path is
     * /sd/video/<Directory>/<SessionName>. It then cuts response past the next "</VideoClip>" and
     * searches again. The loop ends when no closing tag or no further "<VideoClip>" is found.
     */
    private static void ParseFiles_HV(String response, ArrayList<M7SDCardFileInfo> files)
    {
        String key = "<VideoClip>";
        int index = response.indexOf(key);
        while (index >= 0)
        {
            M7SDCardFileInfo file = new M7SDCardFileInfo();

            file.setParent(false);
            file.setDirectory(false);
            file.setRecord(true);

            String SessionName = M7NB.GetXmlValue(response, "SessionName");
            String Directory = M7NB.GetXmlValue(response, "Directory");
            String filepathFull = "/sd/video/" + Directory + "/" + SessionName;
            file.setFilePath(filepathFull);

            // SessionName is read by position: characters 3 to 16 hold the 14-digit start time and
            // 18 to 31 a second 14-digit time. A name shorter than 32 characters makes substring
            // throw StringIndexOutOfBoundsException. The file name is the start time plus .mp4.
            String start_time = SessionName.substring(3, 3 + 14);
            String finish_time = SessionName.substring(3 + 15, 3 + 15 + 14);
            String filename = start_time + ".mp4";
            file.setFileName(filename);

            Date date = ParseDateTime_HV(start_time);
            file.setModifiedTime(date);

            int filesize = M7NB.GetXmlValueInt(response, "FileSize", 0);

            String filesize_fmt = FileUtils.formatFileSize(filesize);
            file.setFileSize(filesize_fmt);

            files.add(file);

            String key2 = "</VideoClip>";
            index = response.indexOf(key2, index);
            if (index >= 0)
            {
                index += key2.length();
                response = response.substring(index);
                index = response.indexOf(key);
            }
        }
    }

    /**
     * Rebuilds the list in place in descending time order. Each entry, taken from the end of a
     * copy, is inserted before the first placed entry with an older time. Entries without a time
     * go to the front and keep their original order, while equal times end up in reverse of their
     * original order. Example: 10:00, 12:00, null becomes null, 12:00, 10:00.
     */
    private static void SortFiles(ArrayList<M7SDCardFileInfo> files)
    {
        ArrayList<M7SDCardFileInfo> files_old = new ArrayList<M7SDCardFileInfo>();
        files_old.addAll(files);

        files.clear();

        for (int i = files_old.size() - 1; i >= 0; i--)
        {
            M7SDCardFileInfo file_old = files_old.get(i);

            boolean posted = false;
            if (file_old.getModifiedTime() != null)
            {
                for (int ii = 0; ii < files.size(); ii++)
                {
                    M7SDCardFileInfo file = files.get(ii);

                    // Timeless entries at the front are skipped in the comparison, so timed
                    // entries always land after them.
                    if (file.getModifiedTime() != null)
                    {
                        if (file_old.getModifiedTime().compareTo(file.getModifiedTime()) > 0)
                        {
                            files.add(ii, file_old);
                            posted = true;
                            break;
                        }
                    }
                }
                // No older entry was found, so this one is the oldest so far and goes to the end.
                if (!posted)
                {
                    files.add(file_old);
                }
            }
            else
            {
                files.add(0, file_old);
            }
            files_old.remove(i);
        }
    }
}
