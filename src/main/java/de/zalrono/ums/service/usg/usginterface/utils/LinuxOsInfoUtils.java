/*
 * Builds a readable operating system name from the key-value lines of the os-release file, falling
 * back to the JVM's os.name property. Each call rereads and parses the file, then tries the key
 * combinations in order.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinuxOsInfoUtils {

  private static final Log log = LogFactory.getLog(LinuxOsInfoUtils.class);

  static String OS_RELEASE_PATH = "/etc/os-release";

  private static final String PRETTY_KEY = "PRETTY_NAME";
  private static final String NAME_KEY = "NAME";
  private static final String VERSION_KEY = "VERSION_ID";

  public static String getLinuxOsName() {
    Map<String, String> osInfo = getLinuxOsInfo();

    // PRETTY_NAME wins if it is set and non-empty. Otherwise NAME and VERSION_ID are joined by a
    // space, so NAME=Foo and VERSION_ID=10 give "Foo 10". Otherwise os.name is used.
    return constructLinuxNameByKeywords(osInfo, PRETTY_KEY)
        .or(() -> constructLinuxNameByKeywords(osInfo, NAME_KEY, VERSION_KEY))
        .or(() -> Optional.of(System.getProperty("os.name")))
          .get();
  }
  private static Optional<String> constructLinuxNameByKeywords(Map<String, String> osInfo,
      String... keys) {
    List<String> values = Arrays.stream(keys)
        .map(osInfo::get)
        .collect(Collectors.toList());

    boolean valid = values.stream()
        .allMatch(s -> s != null && !s.isEmpty());

    if (!valid) {
      return Optional.empty();
    }

    return Optional.of(String.join(" ", values));
  }

  private static Map<String, String> getLinuxOsInfo() {
    Map<String, String> map;
    try {
      // "PRETTY_NAME="Raspbian GNU/Linux 10 (buster)"
      // "NAME="Raspbian GNU/Linux"
      // "ID=raspbian"
      // "ID_LIKE=debian"
      // "HOME_URL="http://www.raspbian.org/"
      // "SUPPORT_URL="http://www.raspbian.org/RaspbianForums"
      // "BUG_REPORT_URL="http://www.raspbian.org/RaspbianBugs"

     List<String> lines = Files.readAllLines(Paths.get(OS_RELEASE_PATH));

     // Lines without '=' or starting with it are dropped, the split limit of 2 keeps later '='
     // signs in the value, and double quotes are removed. A repeated key makes toMap throw
     // IllegalStateException, which is not caught here.
     map = lines.stream()
         .filter(l -> 0 < l.indexOf('='))
         .map(k -> k.split("=", 2))
         .collect(Collectors.toMap(s -> s[0],
                                   s -> s[1].replace("\"", "")));

    } catch (IOException ex) {
      log.warn(String.format("A Linux OS was detected but it does not provide the file '%s'.", OS_RELEASE_PATH));
      // An unreadable file leaves an empty map, so getLinuxOsName falls through to os.name.
      map = new HashMap<>();
    }
    return map;
  }

  public static void main(String[] args) {
    String linuxOsName = getLinuxOsName();
    System.out.println(linuxOsName);
  }
}
