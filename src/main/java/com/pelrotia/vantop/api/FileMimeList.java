package com.pelrotia.vantop.api;

/**
 * File extensions (lower case, with the dot) and their MIME types, for opening attachments.
 */
public class FileMimeList {
    public static final String[][] MIME_MapTable = {
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".pdf", "application/pdf"},
            {".txt", "text/plain"},
            {".gif", "image/gif"},
            {".jpg", "image/jpeg"},
            {".jpeg", "image/jpeg"},
            {".png", "image/png"},
            {".zip", "application/zip"}
    };
}
