/*
 * Resolves the URLs that a page asks for into a Source: a file under a root directory, a remote
 * address, or a refusal with a reason. frame, video and file each sort a URL by its scheme: app:/
 * URLs go to a caller-supplied lookup, listed network schemes stay remote, and URLs with no scheme
 * become paths checked by asset and under. navigable applies the same containment rule to file
 * navigation, and errorPage builds the HTML shown for a refused load.
 */
package dev.exact.canvas;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ArrayUtils;
import kotlin.jvm.functions.Function1;
import unnamed.ListUtils;
import kotlin.collections.MapsKt;
import unnamed.RememberHelper;
import unnamed.StringUtils;
import kotlin.text.StringsKt;

public final class Sources {
   public static final Sources INSTANCE = new Sources();
   /**
    * Schemes that frame passes through as remote; any other value is resolved as a path under the
    * root.
    */
   private static final Set<String> frameSchemes;

   private Sources() {
   }

   /**
    * Returns Local only when the resolved file is a regular file inside root, and Refused
    * otherwise. For example, root /data/site and request "/img/a.png?v=2#x" give path
    * "/img/a.png", target /data/site/img/a.png, and suffix "?v=2#x" kept for the Local source.
    */
   private final Source asset(String request, File root) {
      try {
         char[] delimiters = new char[]{'?', '#'};
         // The path ends at the first '?' or '#', so the query and fragment are never used as part
         // of a file name.
         int end = StringUtils.indexOfAny(request, delimiters, 0, false);
         if (end < 0) {
            end = request.length();
         }

         String path = request.substring(0, end);
         // Strip leading slashes so the path is taken relative to the root
         int start = 0;
         while (start < path.length() && path.charAt(start) == '/') {
            ++start;
         }

         File target = new File(root, path.substring(start));
         // The containment check compares canonical paths, so a ".." segment that climbs out of
         // root is refused even if the file exists.
         if (this.under(target, root) && target.isFile()) {
            File file = target.getCanonicalFile();
            String suffix = request.substring(end);
            return new Source.Local(file, suffix);
         } else {
            return new Source.Refused(request + " is not a file under " + root.getPath());
         }
      } catch (Throwable thrown) {
         // Passes an IOException from getCanonicalFile through unchanged, even though the method
         // does not declare it.
         throw rethrow(thrown);
      }
   }

   private final String scheme(String input) {
      Matcher matcher = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*):").matcher(input);
      if (matcher.find(0)) {
         String name = matcher.group(1);
         if (name != null) {
            return name.toLowerCase(Locale.ROOT);
         }
      }

      return null;
   }

   /**
    * A trailing separator is appended to the parent path before the prefix test, so /data/site2/x
    * does not count as under /data/site. The root itself is never counted as under itself.
    */
   private final boolean under(File file, File parent) {
      boolean inside = false;
      try {
         String parentPath = parent.getCanonicalPath();
         String filePath = file.getCanonicalPath();
         inside = filePath.startsWith(StringUtils.trimEnd(parentPath, File.separatorChar) + File.separator);
      } catch (IOException e) {
         // a path that cannot be resolved counts as outside
      }

      return inside;
   }

   /**
    * The message is HTML-escaped before it goes into the page. '&' is replaced first so the
    * entities added by the later replacements are not escaped again; for example, "a<b & c"
    * becomes "a&lt;b &amp; c".
    */
   public final String errorPage(String message) {
      String escaped = StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(message, "&", "&amp;", false), "\"", "&quot;", false), "<", "&lt;", false), ">", "&gt;", false);
      StringBuilder page = new StringBuilder();
      page.append("<!doctype html><meta charset=utf-8><style>body{font:14px system-ui;padding:16px;color:#6b1d1d;background:#fff3f3}</style><p>");
      page.append(escaped);
      page.append("</p>");
      return page.toString();
   }

   /**
    * Returns null for any URL with a scheme other than app:/, and for a relative URL that asset
    * refuses, so callers get a File only for app files or files inside root.
    */
   public final File file(String url, File root, Function1<? super String, ? extends File> userFile) {
      if (url.startsWith("app:/")) {
         return (File)userFile.invoke(url);
      } else if (this.scheme(url) != null) {
         return null;
      } else {
         Source source = this.asset(url, root);
         if (source instanceof Source.Local) {
            return ((Source.Local)source).getFile();
         } else {
            return null;
         }
      }
   }

   public final Source frame(String url, File root) {
      if (url.length() == 0) {
         return new Source.Remote("about:blank");
      } else {
         String target = url;
         if (url.startsWith("//")) {
            target = "https:".concat(url);
         }

         if (ListUtils.contains(frameSchemes, this.scheme(target))) {
            return new Source.Remote(target);
         } else {
            return this.asset(target, root);
         }
      }
   }

   /**
    * Only http and https frames get a header: a Referer made from the frame's own scheme and a
    * fixed host. Any other scheme, or none, gets an empty map.
    */
   public final Map<String, String> frameHeaders(String url) {
      String scheme = this.scheme(url);
      if (!RememberHelper.areEqual(scheme, "http") && !RememberHelper.areEqual(scheme, "https")) {
         return new LinkedHashMap<>();
      }

      Map<String, String> headers = new LinkedHashMap<>(MapsKt.mapCapacity(1));
      headers.put("Referer", scheme + "://exact.invalid/");
      return headers;
   }

   /**
    * A null scheme is never navigable. file URLs are navigable only when the path lies inside
    * root, using the same canonical rule as asset.
    */
   public final boolean navigable(String scheme, String path, File root) {
      if (scheme == null) {
         return false;
      } else {
         String name = scheme.toLowerCase(Locale.ROOT);
         switch (name) {
         case "about":
            return true;
         case "data":
            return true;
         case "file":
            // A null path is refused here rather than resolved.
            return path != null && this.under(new File(path), root);
         case "http":
            return true;
         case "blob":
            return true;
         case "https":
            return true;
         default:
            return false;
         }
      }
   }

   /**
    * App files and relative paths both become Local sources with no suffix, so any query or
    * fragment on a relative src is dropped. http and https stay remote, and every other scheme is
    * refused.
    */
   public final Source video(String src, File root, Function1<? super String, ? extends File> userFile) {
      if (src.length() == 0) {
         return new Source.Refused("Empty src attribute");
      } else if (src.startsWith("app:/")) {
         File appFile = (File)userFile.invoke(src);
         if (appFile != null) {
            return new Source.Local(appFile, "");
         } else {
            return new Source.Refused(src.concat(" is not an app file"));
         }
      } else {
         String scheme = this.scheme(src);
         if (scheme == null) {
            Source source = this.asset(src, root);
            if (source instanceof Source.Local) {
               // Only the file from asset is kept; its query and fragment suffix is dropped.
               return new Source.Local(((Source.Local)source).getFile(), "");
            } else {
               return source;
            }
         } else if (!scheme.equals("http") && !scheme.equals("https")) {
            return new Source.Refused("Unsupported media source");
         } else {
            return new Source.Remote(src);
         }
      }
   }

   static {
      frameSchemes = ArrayUtils.toSet(new String[]{"http", "https", "data", "about", "blob"});
   }

   // Throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
