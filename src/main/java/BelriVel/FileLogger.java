/*
 * Writes log output to files on disk and mirrors it to a LogTarget. openLogFile expands
 * %variables% in the directory template and file-name pattern, creates the directory, and claims a
 * fresh .log file, trying numbered suffixes under a lock shared by all instances. The chosen base
 * path becomes currentFile. Later writes append bytes to currentFile plus the given extension and
 * pass them to the target, trimming CRLF pairs from text. The enabled flag gates reportStatus.
 * With silent set, failures are dropped instead of raised as LogException.
 */
package BelriVel;

import java.io.File;
import java.io.FileOutputStream;

class FileLogger implements ByteSink {
   /**
    * Shared by every instance, so two loggers in one process cannot both claim the same numbered
    * file.
    */
   private static Object LOCK = new Object();
   /**
    * Base path without extension; empty until openLogFile succeeds, and appendToFile writes
    * nothing while it is empty.
    */
   private String currentFile = "";
   private String directory = "";
   private String directoryTemplate = "";
   private boolean enabled = false;
   private String fileNamePattern = "%Timestamp%";
   private boolean deleteExisting = false;
   private LogTarget context = null;
   private boolean silent = false;
   private static String defaultPrefix = "";
   private static int fileCounter = 0;

   public static String timestamp() {
      return Timestamps.format("yyyy-MM-dd-HH-mm-ss-SSS");
   }

   public FileLogger(LogTarget context) {
      this.context = context;
   }

   public void clearCurrentFile() {
      this.currentFile = "";
   }

   public boolean hasCurrentFile() {
      return !this.currentFile.equals("");
   }

   public boolean isDirectoryTemplateEmpty() {
      return this.directoryTemplate.length() == 0;
   }

   public boolean isSilent() {
      return this.silent;
   }

   public void setSilent(boolean silent) {
      this.silent = silent;
   }

   public String getCurrentFile() {
      return this.currentFile;
   }

   public String getLogPath() {
      // Before a file is opened this returns the unexpanded template; afterwards it returns the
      // expanded directory.
      return this.hasCurrentFile()?this.directory:this.directoryTemplate;
   }

   public String getDirectoryTemplate() {
      return this.directoryTemplate;
   }

   public void setDirectoryTemplate(String directoryTemplate) {
      this.directoryTemplate = directoryTemplate;
   }

   public String getFileNamePattern() {
      return this.fileNamePattern;
   }

   public void setFileNamePattern(String fileNamePattern) {
      this.fileNamePattern = fileNamePattern;
   }

   public boolean isDeleteExisting() {
      return this.deleteExisting;
   }

   public void setDeleteExisting(boolean deleteExisting) {
      this.deleteExisting = deleteExisting;
   }

   public void writeText(String extension, String text) throws LogException {
      // Null or empty text is ignored; text goes to the target with trimming on, while byte writes
      // leave it off.
      if(text != null && text.length() != 0) {
         byte[] bytes = ByteUtils.toBytes(text);
         this.appendToFile(extension, bytes, 0, bytes.length);
         this.sendToHandler(extension, bytes, 0, bytes.length, true);
      }
   }

   public void writeBytes(String extension, byte[] bytes) throws LogException {
      this.writeRange(extension, bytes, 0, bytes.length);
   }

   public void writeRange(String extension, byte[] bytes, int offset, int length) throws LogException {
      if(bytes != null && offset < bytes.length && length > 0) {
         // The count is clipped to the bytes after offset: 10 bytes with offset 8 and length 5
         // writes 2.
         int count = Math.min(bytes.length - offset, length);
         if(count <= 0) {
            return;
         }

         this.appendToFile(extension, bytes, offset, count);
         this.sendToHandler(extension, bytes, offset, count, false);
      }
   }

   public void openLogFile() throws LogException {
      // The expanded directory is stored before canonicalizing, so getLogPath reports the expanded
      // form, not the canonical one.
      this.directory = this.expandPattern(this.context, this.directoryTemplate);
      String dir = this.directory;

      try {
         dir = (new File(dir)).getCanonicalPath();
         // A trailing separator is ensured so the file name can be appended directly.
         if(!dir.endsWith("" + File.separatorChar)) {
            dir = dir + File.separatorChar;
         }

         (new File(dir)).mkdirs();
      } catch (Exception e) {
         if(this.silent) {
            return;
         }

         String message = "Cannot create log directory \"" + dir + "\": " + LogException.messageOf(e);
         throw new LogException(701, message);
      }

      String basePath = this.fileNamePattern;
      // A null or empty pattern falls back to a timestamp name.
      if(basePath == null || basePath.length() <= 0) {
         basePath = "%Timestamp%";
      }

      basePath = dir + this.expandPattern(this.context, basePath);
      synchronized(LOCK) {
         File file = new File(basePath + ".log");

         try {
            // With deleteExisting, the old file of the same name is removed first so the plain
            // name can be reused.
            if(this.deleteExisting) {
               file.delete();
            }
            // If the plain name is taken, suffixes -2 through -2000 are tried: with app.log
            // present and app-2.log free, currentFile becomes the app-2 path.
            if(file.exists() || !file.createNewFile()) {
               boolean created = false;

               // Try numbered names until a free one is found.
               int suffix;
               for(suffix = 2; suffix <= 2000; ++suffix) {
                  File candidate = new File(basePath + "-" + suffix + ".log");
                  // createNewFile creates the file only if it is absent, in one step, so only one
                  // caller wins a given name.
                  if(!candidate.exists() && candidate.createNewFile()) {
                     created = true;
                     break;
                  }
               }

               if(!created) {
                  if(this.silent) {
                     return;
                  }

                  String message = "Cannot create log file in directory \"" + dir + "\": access denied or too many duplicate logs detected.";
                  throw new LogException(701, message);
               }

               basePath = basePath + "-" + suffix;
            }
         } catch (Exception e) {
            if(this.silent) {
               return;
            }

            String message = "Cannot create log file in directory \"" + dir + "\": " + LogException.messageOf(e);
            throw new LogException(701, message);
         }
      }

      // currentFile holds the path without .log so each write can add its own extension.
      this.currentFile = basePath;
      // With deleteExisting, the file just created is deleted again; appendToFile recreates it on
      // the first write.
      if(this.deleteExisting) {
         try {
            (new File(this.currentFile + ".log")).delete();
         } catch (Exception e) {
         }
      }

   }

   // Replaces %Timestamp%, %Date%, %Date:pattern% and handler-known %variables%.
   private String expandPattern(LogTarget target, String pattern) {
      // Patterns shorter than two characters are returned unchanged.
      if(pattern != null && pattern.length() > 1) {
         StringBuffer result = new StringBuffer();
         StringBuffer variable = new StringBuffer();
         boolean inVariable = false;
         char[] chars = pattern.toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            char ch = chars[index];
            if(inVariable) {
               if(ch == '%') {
                  inVariable = false;
                  String name = variable.toString();
                  variable.setLength(0);
                  if(name.equalsIgnoreCase("Timestamp")) {
                     result.append(timestamp());
                  } else if(name.equalsIgnoreCase("Date")) {
                     result.append(Timestamps.format("yyyy-MM-dd"));
                  } else if(name.toLowerCase().startsWith("date:")) {
                     // The text after 'date:' is the format, as in %date:yyyyMMdd%.
                     result.append(Timestamps.format(name.substring(5)));
                  } else if(!target.appendVariable(result, name)) {
                     result.append('%' + name);
                     inVariable = true;
                  }
               } else {
                  variable.append(ch);
               }
            } else if(ch == '%') {
               inVariable = true;
            } else {
               result.append(ch);
            }
         }

         // An unclosed variable keeps its % and the collected name: 'log%x' comes back as 'log%x'.
         if(inVariable) {
            result.append('%');
         }

         if(variable.length() > 0) {
            result.append(variable.toString());
         }

         return result.toString();
      } else {
         return pattern;
      }
   }

   private String toExtension(String name) {
      // A leading dot is dropped and the rest upper-cased: '.log' becomes 'LOG'.
      return name.charAt(0) == '.'?name.substring(1).toUpperCase():name.toUpperCase();
   }

   private void appendToFile(String extension, byte[] bytes, int offset, int length) {
      if(this.currentFile.length() == 0) {
         return;
      }

      FileOutputStream stream = null;

      try {
         // Opened in append mode and closed after each write, so no stream stays open between
         // calls.
         stream = new FileOutputStream(this.currentFile + extension, true);
         stream.write(bytes, offset, length);
         return;
      } catch (Exception e) {
         if(this.silent) {
            return;
         }

         String message = "Unable to write log file " + this.currentFile + ": " + LogException.messageOf(e);
         throw new LogException(701, message);
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }

      }

   }

   private void sendToHandler(String extension, byte[] bytes, int offset, int length, boolean trim) {
      if(this.context != null) {
         if(trim) {
            // Strip line breaks from both ends.
            for(; length >= 2; length -= 2) {
               if(bytes[offset] == ByteConstants.CRLF[0] && bytes[offset + 1] == ByteConstants.CRLF[1]) {
                  offset += 2;
               } else {
                  if(bytes[offset + length - 2] != ByteConstants.CRLF[0] || bytes[offset + length - 1] != ByteConstants.CRLF[1]) {
                     break;
                  }
               }
            }

            // Text made only of line breaks sends nothing.
            if(length <= 0) {
               return;
            }
         }

         // A whole array is passed as is; a partial range is copied so the target receives exactly
         // length bytes.
         if(offset == 0 && length == bytes.length) {
            this.context.write(this.toExtension(extension), bytes);
         } else {
            byte[] copy = new byte[length];
            System.arraycopy(bytes, offset, copy, 0, length);
            this.context.write(this.toExtension(extension), copy);
         }

      }
   }

   @Override
   public void writeBlock(String extension, byte[] bytes, int offset, int length) {
      // Block data goes to a separate file whose extension is .dat followed by the caller's
      // extension.
      this.writeRange(".dat" + extension, bytes, offset, length);
   }

   @Override
   public void appendBlock(String extension, byte[] bytes, int offset, int length) {
      this.writeRange(extension, bytes, offset, length);
   }

   @Override
   public boolean isOpen() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public int getBlockCount() {
      return this.enabled?3:1;
   }

   @Override
   public void reportStatus(int level, String message, String detail) {
      if(this.enabled) {
         // Messages without a trailing newline get CRLF; one ending in a bare newline is left as
         // is.
         if(!message.endsWith("\n")) {
            message = message + "\r\n";
         }

         this.writeBytes(".log", ByteUtils.toTextBytes(message));
      }

   }
}
