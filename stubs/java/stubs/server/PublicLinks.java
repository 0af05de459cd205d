// Stand-in for the Syncrify server's public links (SyncriBox send/receive files), part of StandInServer.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.config.XmlConfig;
import stubs.server.StandInServer.Reply;
import stubs.server.StandInServer.Request;

/**
 * Operation pbl as PublicLinkUploader calls it: st=pkg (data = PackageBuilder XML, exp = expiry time in ms, 0 for
 * none) answers "ok|id", st=file (id, fn, data = Base64) stores one file, st=done (id) answers "ok|link" and mails the
 * link when the package asks for it. The link (pbl&amp;id=..., pw = its password if it has one) serves a send package
 * as a zip of its files; a receive link shows an upload page and stores each file posted to it (fn, the body as
 * application/octet-stream) in the owner's folder, or in the owner's SyncriBox folder when the package says so.
 * Everything is kept in links/&lt;id&gt;/ of the data folder.
 */
class PublicLinks {
	private final StandInServer server;
	private final ServerStore store;

	PublicLinks(StandInServer server, ServerStore store) {
		this.server = server;
		this.store = store;
	}

	Reply handle(Request r) throws IOException {
		String st = r.p("st", "");
		if (st.equals("pkg") || st.equals("file") || st.equals("done")) {
			return create(st, r);
		}
		File folder = store.dataFile("links/" + ServerStore.escape(r.p("id", "")));
		File owner = new File(folder, "owner.txt");
		if (!owner.isFile()) {
			return Reply.error(404, "ERROR: No such link");
		}
		String[] ownerAndExpiry = ServerStore.readText(owner).split("\n");
		long expiry = Long.parseLong(ownerAndExpiry[1]);
		if (expiry > 0 && expiry < System.currentTimeMillis()) {
			return Reply.error(410, "ERROR: The link has expired");
		}
		XmlConfig pkg = new XmlConfig(ServerStore.readText(new File(folder, "package.xml")));
		String password = pkg.getNodeValue("Password");
		if (!password.isEmpty() && !password.equals(r.p("pw"))) {
			return html("<form method='get' action='app'><input type='hidden' name='operation' value='pbl'><input type='hidden' name='id' value='"
					+ r.p("id") + "'>Password: <input type='password' name='pw'><input type='submit'></form>");
		}
		if (!pkg.getNodeValue("DirectionReceive").equals("true")) {
			return new Reply(200, "application/zip", zip(new File(folder, "files")));
		}
		if (r.p("fn") == null) {
			return html("<input type='file' id='f' multiple><button onclick=\"for (const f of document.getElementById('f').files) "
					+ "fetch(location.href + '&fn=' + encodeURIComponent(f.name), {method: 'POST', body: f, headers: {'Content-Type': "
					+ "'application/octet-stream'}}).then(a => a.text()).then(t => document.body.append(f.name + ': ' + t + ' '))\">Upload</button>");
		}
		String login = ownerAndExpiry[0];
		String name = new File(r.p("fn").replace('\\', '/')).getName();
		if (pkg.getNodeValue("UploadToHomeDir").equals("true")) {
			// The SyncriBox profile (sboxp_<login before '@'>) keeps the SyncriBox folder under the app folder name
			store.storeFile(login, "sboxp_" + login.replaceFirst("@.*", ""), store.userSetting(login, "appFolderName", "SyncriBox"), name,
					new ByteArrayInputStream(r.body), System.currentTimeMillis());
		} else {
			File target = new File(new File(new File(store.userFolder(login), "received"), ServerStore.escape(r.p("id"))), ServerStore.escape(name));
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), r.body);
		}
		return Reply.text("ok");
	}

	/** The calls of the link's owner that make the link */
	private Reply create(String st, Request r) throws IOException {
		String login = r.p("uid");
		if (!store.checkLogin(login, r.p("pwd"))) {
			return Reply.text("ERROR: Authentication failed");
		}
		if (st.equals("pkg")) {
			String id = UUID.randomUUID().toString().replace("-", "");
			File folder = store.dataFile("links/" + id);
			ServerStore.writeText(new File(folder, "package.xml"), r.p("data", ""));
			ServerStore.writeText(new File(folder, "owner.txt"), login + "\n" + r.p("exp", "0"));
			return Reply.text("ok|" + id);
		}
		File folder = store.dataFile("links/" + ServerStore.escape(r.p("id", "")));
		File owner = new File(folder, "owner.txt");
		if (!owner.isFile() || !ServerStore.readText(owner).startsWith(login + "\n")) {
			return Reply.text("ERROR: No such link");
		}
		if (st.equals("file")) {
			String name = new File(r.p("fn", "").replace('\\', '/')).getName();
			File target = new File(new File(folder, "files"), ServerStore.escape(name));
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), Base64.getMimeDecoder().decode(r.p("data", "")));
			return Reply.text("ok|" + name);
		}
		String link = server.getUrl() + "/app?operation=pbl&id=" + r.p("id");
		XmlConfig pkg = new XmlConfig(ServerStore.readText(new File(folder, "package.xml")));
		if (pkg.getNodeValue("SendEmail").equals("true")) {
			String what = pkg.getNodeValue("DirectionReceive").equals("true") ? " asks you to upload files: " : " sent you files: ";
			store.deliverMail(server.mailMessage(login, pkg.getNodeValue("RecipientEmail"), "Files from " + login,
					"Hello " + pkg.getNodeValue("RecipientName") + ",\n\n" + login + what + link + "\n", false, null, null));
		}
		return Reply.text("ok|" + link);
	}

	private static Reply html(String body) {
		return new Reply(200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			File[] files = folder.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				out.putNextEntry(new ZipEntry(ServerStore.unescape(files[i].getName())));
				out.write(Files.readAllBytes(files[i].toPath()));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
