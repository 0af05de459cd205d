// Stands in for the Exchange plugin's host scripts CreateExchangeExport.cmd and RestoreExchange.cmd (Exchange
// Management Shell mailbox export/import, Windows only). "export <sharedFolder> <mailbox>..." writes a fresh
// <mailbox>.pst per mailbox into the shared folder, as the plugin then checks for a new .pst there;
// "restore <sharedFolder>" reports each .pst found there as imported.
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class ExchangeScripts {

	public static void main(String[] args) throws IOException {
		if (args.length < 2 || !(args[0].equals("export") || args[0].equals("restore"))) {
			System.err.println("usage: export <sharedFolder> <mailbox>... | restore <sharedFolder>");
			System.exit(1);
		}
		File shared = new File(args[1]);
		if (!shared.isDirectory()) {
			System.err.println("Shared folder not found: " + shared);
			System.exit(2);
		}
		if (args[0].equals("export")) {
			for (int i = 2; i < args.length; i++) {
				File pst = new File(shared, args[i] + ".pst");
				try (PrintWriter out = new PrintWriter(pst, "UTF-8")) {
					out.println("mailbox=" + args[i]);
					out.println("exported=" + new Date());
				}
				System.out.println("Exported mailbox " + args[i] + " to " + pst.getAbsolutePath());
			}
		} else {
			File[] psts = shared.listFiles((d, n) -> n.toLowerCase().endsWith(".pst"));
			for (File pst : psts == null ? new File[0] : psts) System.out.println("Imported " + pst.getName());
		}
	}
}
