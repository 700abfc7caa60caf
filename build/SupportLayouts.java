import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app runs the support library's AppCompat beside androidx's (which Cordova needs). Their
 * layouts share names but name different view classes, and one resource table holds only one of
 * each: the build adds the support library's layouts again as NAME_support, and this points the
 * support library's R (given as the argument) at those copies.
 * Run by the build as: java build/SupportLayouts.java path/to/android/support/v7/appcompat/R.java
 */
public class SupportLayouts {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[0]);
        String source = Files.readString(file);
        int start = source.indexOf("public static final class layout {");
        int end = source.indexOf('}', start);
        String layouts = source.substring(start, end);
        Pattern field = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);");
        Map<String, String> ids = new HashMap<>();
        for (Matcher m = field.matcher(layouts); m.find(); ) {
            ids.put(m.group(1), m.group(2));
        }
        Matcher m = field.matcher(layouts);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String copy = ids.get(m.group(1) + "_support");
            m.appendReplacement(out, "int " + m.group(1) + "=" + (copy != null ? copy : m.group(2)) + ";");
        }
        m.appendTail(out);
        Files.writeString(file, source.substring(0, start) + out + source.substring(end));
    }
}
