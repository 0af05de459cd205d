// Stands in for Windows Backup's wbadmin.exe ("wbadmin start backup -backupTarget:D: -include:C: -allCritical -quiet"),
// which the bare metal plugin's script BareMetal_X.cmd runs. Instead of a disk image it writes the image folder
// layout wbadmin uses (<target>\WindowsImageBackup\<host>\Backup <time>) holding a listing of the included drive.
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WbAdmin {

	public static void main(String[] args) throws IOException {
		String target = null, include = null;
		for (String a : args) {
			if (a.toLowerCase().startsWith("-backuptarget:")) target = a.substring(14);
			else if (a.toLowerCase().startsWith("-include:")) include = a.substring(9);
		}
		if (args.length < 2 || !"start".equalsIgnoreCase(args[0]) || !"backup".equalsIgnoreCase(args[1]) || target == null || include == null) {
			System.err.println("ERROR - usage: wbadmin start backup -backupTarget:<drive> -include:<drive> [-allCritical] [-quiet]");
			System.exit(1);
		}
		File source = new File(include.endsWith(":") ? include + File.separator : include);
		if (!source.isDirectory()) {
			System.err.println("ERROR - The volume " + include + " was not found.");
			System.exit(2);
		}
		File image = new File(new File(new File(target, "WindowsImageBackup"), InetAddress.getLocalHost().getHostName()),
				"Backup " + new SimpleDateFormat("yyyy-MM-dd HHmmss").format(new Date()));
		if (!image.mkdirs()) {
			System.err.println("ERROR - The backup storage location " + target + " is not writable.");
			System.exit(3);
		}
		System.out.println("Creating a backup of volume " + include + " to " + target);
		try (PrintWriter out = new PrintWriter(new File(image, "volume.txt"), "UTF-8")) {
			out.println("volume=" + include);
			String[] names = source.list();
			for (String n : names == null ? new String[0] : names) out.println(n);
		}
		System.out.println("The backup operation successfully completed.");
	}
}
