/*
 * Stand-in for the VK client library's Api and the VK service behind it, which no registry
 * serves and this machine can't reach. It keeps the service's state in a folder of its own: the
 * system property vkstub.dir, by default vk-stub under java.io.tmpdir. The upload server is its
 * upload/ folder, saved photos are listed in photos.txt, and each wall post is one JSON line in
 * wall.txt. Only the members that the app calls are here.
 */
package com.perm.kate.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.CRC32;

public class Api {

	private final String token;

	public Api(String token, String appId) {
		this.token = token;
	}

	private static File dir() {
		File dir = new File(System.getProperty("vkstub.dir", new File(System.getProperty("java.io.tmpdir"), "vk-stub").getPath()));
		dir.mkdirs();
		return dir;
	}

	private void checkToken() throws KException {
		if (token == null || token.isEmpty()) throw new KException("User authorization failed: no access_token passed.");
	}

	/**
	 * The uid and gid arguments are ignored here; the VK library sends them as parameters of
	 * photos.getWallUploadServer.
	 */
	public String photosGetWallUploadServer(Long uid, Long gid) throws KException {
		checkToken();
		return new File(dir(), "upload").toURI().toString();
	}

	/** Uploads file to the upload server at url and returns its photo, server and hash. */
	public static JSONObject openUrl(String url, String method, File file) throws IOException, JSONException {
		File server = new File(new URL(url).getPath());
		server.mkdirs();
		byte[] bytes = Files.readAllBytes(file.toPath());
		File stored = File.createTempFile("photo", ".jpg", server);
		FileOutputStream out = new FileOutputStream(stored);
		out.write(bytes);
		out.close();
		return new JSONObject().put("photo", stored.getName()).put("server", server.getPath()).put("hash", hash(bytes));
	}

	private static String hash(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return Long.toHexString(crc.getValue());
	}

	/** Saves an uploaded photo after checking its hash; the new photo gets the next pid. */
	public ArrayList<Photo> saveWallPhoto(String server, String photo, String hash, Long uid, long gid) throws IOException, KException {
		checkToken();
		File stored = new File(server, photo);
		if (!stored.exists() || !hash(Files.readAllBytes(stored.toPath())).equals(hash))
			throw new KException("Invalid hash");
		File list = new File(dir(), "photos.txt");
		Photo p = new Photo();
		p.pid = list.exists() ? Files.readAllLines(list.toPath()).size() + 1 : 1;
		append(list, p.pid + " " + uid + " " + stored.getPath());
		ArrayList<Photo> photos = new ArrayList<Photo>();
		photos.add(p);
		return photos;
	}

	/** Posts text (or none) with attachments on owner_id's wall. */
	public long createWallPost(long owner_id, String text, Collection<String> attachments, String export,
			boolean services, boolean from_group, boolean signed, String lat, String lon, Long publish_date,
			Long post_id) throws IOException, JSONException, KException {
		// Only owner_id, text and attachments are recorded; export, services, from_group, signed,
		// lat, lon, publish_date and post_id are ignored, whereas the library sends them with the
		// request.
		checkToken();
		File wall = new File(dir(), "wall.txt");
		long id = wall.exists() ? Files.readAllLines(wall.toPath()).size() + 1 : 1;
		JSONObject post = new JSONObject().put("id", id).put("owner_id", owner_id)
				.put("text", text == null ? JSONObject.NULL : text).put("attachments", new JSONArray(attachments));
		append(wall, post.toString());
		return id;
	}

	private static void append(File file, String line) throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		out.write(line + "\n");
		out.close();
	}
}
