import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Stands in for the host program, the desktop database program whose native plug-in bridge loads
 * this plug-in, which can't be had here. It reads lines "<function id> <argument>" from standard
 * input, calls the plug-in as the host does and prints ReturnIntValue and ReturnStringValue.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			int space = line.indexOf(' ');
			String id = space < 0 ? line : line.substring(0, space);
			if (id.trim().length() == 0) {
				continue;
			}
			JDBCPlugin.myFunctionId = Integer.parseInt(id.trim());
			JDBCPlugin.Do_ExternalFunction(new String[]{space < 0 ? "" : line.substring(space + 1)});
			System.out.println(JDBCPlugin.ReturnIntValue + " " + JDBCPlugin.ReturnStringValue.replace(JDBCPlugin.CR, '\n'));
		}
	}
}
