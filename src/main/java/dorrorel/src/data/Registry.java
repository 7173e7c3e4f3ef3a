/*
 * Keeps a single registry of collectables read from bundled JSON resources, the set of completed
 * ids saved to data/save.json beside the program, and an image archive at data/images.zip opened
 * as a zip file system. load parses the four resource files, copies the bundled archive out if
 * none exists yet, and then reads the saved completion set. Images are read from the archive, or
 * downloaded on a shared four-thread pool whose finished results stay in a completion queue until
 * processQueue writes them into the archive. Every archive access holds syncObj, so readers and
 * writers never open the zip at the same time.
 */
package dorrorel.src.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

public class Registry {
	public static final Registry INSTANCE = new Registry();
	/**
	 * Shared by getImage downloads; results pile up in the completion queue until processQueue
	 * drains them.
	 */
	ExecutorService service = Executors.newFixedThreadPool(4);
	ExecutorCompletionService<DownloadedImage> queue = new ExecutorCompletionService<>(service);
	/**
	 * Insertion order follows load order (medals, panels, P-switches, chucks); a repeated id
	 * replaces the earlier entry but keeps its position.
	 */
	Map<UUID, Collectable> collectables = new LinkedHashMap<>();
	Set<UUID> completed = new HashSet<>();
	Object syncObj = new Object();
	/**
	 * While true, mark and unmark change only memory; turning it off writes the whole set once.
	 */
	boolean bulkOperationActive = false;
	
	public void load() {
		parseRegistry("/assets/data/medals.json", CollectableType.MEDAL);
		parseRegistry("/assets/data/panels.json", CollectableType.PANEL);
		parseRegistry("/assets/data/pswitches.json", CollectableType.PSWITCH);
		parseRegistry("/assets/data/chucks.json", CollectableType.CHUCKS);
		dumpData();
		loadCompleted();
	}
	
	private void dumpData() {
		Path path = Registry.getOrigin().resolve("data");
		// An existing archive is kept as is, so downloaded images are never overwritten by the
		// bundled copy.
		if(Files.exists(path.resolve("images.zip"))) return;
		try(InputStream stream = Registry.class.getResourceAsStream("/assets/images/images.zip")) {
			if(Files.notExists(path)) Files.createDirectories(path);
			Files.copy(stream, path.resolve("images.zip"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void importSave(List<UUID> ids) {
		// Replaces the completion set and saves at once, whether or not a bulk operation is
		// active.
		completed.clear();
		completed.addAll(ids);
		save();
	}
	
	private void loadCompleted() {
		// Cleared first, so a missing save file leaves no ids completed; a parse error keeps the
		// ids read before it.
		completed.clear();
		Path path = Registry.getOrigin().resolve("data/save.json");
		if(Files.notExists(path)) return;
		try(BufferedReader reader = Files.newBufferedReader(path)) {
			for(JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("completed")) {
				completed.add(UUID.fromString(element.getAsString()));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void save() {
		JsonArray array = new JsonArray();
		// The whole set is rewritten on every save, as one tab-indented object with a "completed"
		// array of id strings.
		completed.forEach(id -> array.add(id.toString()));
		Path path = Registry.getOrigin().resolve("data");
		if(Files.notExists(path)) {
			try {
				Files.createDirectories(path);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		try(JsonWriter writer = new JsonWriter(Files.newBufferedWriter(path.resolve("save.json")))) {
			writer.setIndent("\t");
			JsonObject obj = new JsonObject();
			obj.add("completed", array);
			Streams.write(obj, writer);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Stores images that finished downloading in the background into the image archive.
	public void processQueue() {
		List<DownloadedImage> images = new ArrayList<>();
		Future<DownloadedImage> future = null;
		// poll never blocks, so this takes only downloads already finished; a future that failed
		// is printed and skipped.
		while((future = queue.poll()) != null) {
			try {
				images.add(future.get());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		synchronized(syncObj) {
			// Opens the archive, creating it if needed, on each call even when no images arrived.
			try(FileSystem system = FileSystems.newFileSystem(getOrigin().resolve("data/images.zip"), Map.of("create", "true"))) {
				for(DownloadedImage image : images) {
					// Failed or cancelled downloads come back with a null id and are not stored.
					if(image.id() == null) continue;
					// The entry name is the UUID with hyphens turned into underscores, plus
					// ".jpg".
					Path path = system.getPath(image.id().toString().replace("-", "_") + ".jpg");
					try(OutputStream stream = Files.newOutputStream(path)) {
						ImageIO.write(image.image(), "jpg", new BufferedOutputStream(stream));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void parseRegistry(String path, CollectableType type) {
		try(InputStreamReader reader = new InputStreamReader(Registry.class.getResourceAsStream(path))) {
			for(JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("entries")) {
				try {
					// A bad entry is printed and skipped, so one malformed record does not stop
					// the rest of the file loading.
					Collectable entry = parse(element.getAsJsonObject(), type);
					collectables.put(entry.id(), entry);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public BufferedImage getImage(TaggedImage image) {
		Path path = Registry.getOrigin().resolve("data/images.zip");
		if(Files.exists(path)) {
			synchronized(syncObj) {
				try(FileSystem system = FileSystems.newFileSystem(path)) {
					Path file = system.getPath(image.fileId().toString().replace("-", "_") + ".jpg");
					if(Files.exists(file)) {
						// The entry is read fully into memory first so the zip file system can be
						// closed before the image is used.
						return ImageIO.read(new ByteArrayInputStream(Files.readAllBytes(file)));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Not cached in the archive, fetch it directly
		try {
			// Blocks until the download finishes; the finished future also stays in the completion
			// queue, so processQueue later stores the image in the archive. A failed download
			// yields a null image.
			return queue.submit(new DownloadTask(image)).get().image();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Collectable get(UUID id) {
		return collectables.get(id);
	}
	
	public int completed(CollectableType type) {
		// Counts only collectables of the given type, so completed ids that match no loaded
		// collectable are never counted.
		return (int)collectables.values().stream().filter(collectable -> completed.contains(collectable.id())).filter(collectable -> collectable.type() == type).count();
	}
	
	public int total(CollectableType type) {
		return (int)collectables.values().stream().filter(collectable -> collectable.type() == type).count();
	}
	
	public void markComplete(UUID id) {
		completed.add(id);
		if(!bulkOperationActive) save();
	}
	
	public void unmarkComplete(UUID id) {
		completed.remove(id);
		if(!bulkOperationActive) save();
	}
	
	public void setBulkOperation(boolean bulk) {
		bulkOperationActive = bulk;
		if(!bulk) save();
	}
	
	public boolean isCompleted(UUID id) {
		return completed.contains(id);
	}
	
	public List<Collectable> collectables() {
		return new ArrayList<>(collectables.values());
	}
	
	public void downloadMissingIcons(Consumer<int[]> progressTracker, AtomicBoolean cancel, Runnable completion) {
		// Uses its own pool and completion queue, so these results never reach processQueue and
		// are written here instead.
		ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		ExecutorCompletionService<DownloadedImage> queue = new ExecutorCompletionService<>(service);
		// The lock is held for the whole download, so getImage and processQueue wait on the
		// archive until it ends.
		synchronized(syncObj) {
			int toDo = 0;
			Map<String, String> env = Map.of();
			if(Files.notExists(getOrigin().resolve("data/images.zip"))) {
				env = Map.of("create", "true");
			}
			try(FileSystem system = FileSystems.newFileSystem(getOrigin().resolve("data/images.zip"), env)) {
				for(Collectable collect : Registry.INSTANCE.collectables()) {
					for(TaggedImage image : collect.images().values()) {
						Path path = system.getPath(image.fileId().toString().replace("-", "_") + ".jpg");
						if(Files.exists(path)) continue;
						queue.submit(new DownloadTask(image, cancel));
						toDo++;
					}
				}
				int total = toDo;
				progressTracker.accept(new int[] {0, total});
				// Shutdown still lets the submitted tasks finish; it only refuses new ones.
				service.shutdown();
				while(toDo > 0) {
					Future<DownloadedImage> future = null;
					while((future = queue.poll()) != null) {
						DownloadedImage image = future.get();
						// Every result counts down, including failed or cancelled ones, so the
						// loop ends once all submitted tasks are done.
						toDo--;
						if(image.id() == null) continue;
						Path path = system.getPath(image.id().toString().replace("-", "_") + ".jpg");
						try(OutputStream stream = Files.newOutputStream(path)) {
							ImageIO.write(image.image(), "jpg", new BufferedOutputStream(stream));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						// Reported as {done, total}: with 5 images, {0, 5} first, then {1, 5} up
						// to {5, 5}, skipping steps for results with a null id.
						progressTracker.accept(new int[] {total - toDo, total});
						Thread.sleep(Duration.ofMillis(50));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs after the lock is released, also after an error.
		completion.run();
	}
	
	private static Collectable parse(JsonObject obj, CollectableType type) {
		String name = obj.get("name").getAsString();
		UUID id = UUID.fromString(obj.get("id").getAsString());
		Point pos = parsePosition(obj.getAsJsonObject("position"));
		// The end is optional: when "end" is absent, the entry has no end point.
		EndPoint end = parseEnd(obj.getAsJsonObject("end"));
		Map<String, TaggedImage> images = new HashMap<>();
		for(JsonElement el : obj.getAsJsonArray("images")) {
			TaggedImage image = parseImage(el.getAsJsonObject());
			// Images are keyed by tag; a repeated tag keeps the last image.
			images.put(image.tag(), image);
		}
		return new Collectable(name, id, type, pos, end, images);
	}
	
	private static TaggedImage parseImage(JsonObject obj) {
		return new TaggedImage(UUID.fromString(obj.get("id").getAsString()), obj.get("url").getAsString(), obj.get("type").getAsString());
	}
	
	private static EndPoint parseEnd(JsonObject obj) {
		return obj == null ? null : new EndPoint(parsePosition(obj), obj.get("flying").getAsBoolean());
	}
	
	private static Point parsePosition(JsonObject obj) {
		return new Point(obj.get("x").getAsInt(), obj.get("y").getAsInt());
	}
	
	// Folder containing the running jar, or the working directory when not run from a jar.
	public static Path getOrigin() {
		try {
			Path location = Path.of(Registry.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if(!Files.isDirectory(location)) {
				return location.getParent();
			}
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Also reached when the code location is a directory or its URI cannot be parsed.
		return Path.of("");
	}

	
	private static class DownloadTask implements Callable<DownloadedImage> {
		TaggedImage image;
		AtomicBoolean cancel;
		
		public DownloadTask(TaggedImage image) {
			this.image = image;
		}
		
		public DownloadTask(TaggedImage image, AtomicBoolean cancel) {
			this.image = image;
			this.cancel = cancel;
		}
		
		@Override
		public DownloadedImage call() throws Exception {
			// Cancellation is checked only once, before the download starts; a null flag means the
			// task cannot be cancelled.
			if(cancel != null && cancel.get()) return new DownloadedImage(null, null);
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				WritableByteChannel output = Channels.newChannel(stream);
				// Spaces in the URL are encoded as %20 before it is opened.
				ReadableByteChannel input = Channels.newChannel(new URI(image.url().replace(" ", "%20")).toURL().openStream());
				ByteBuffer buffer = ByteBuffer.allocate(8192);
				while(input.read(buffer) > 0) {
					output.write(buffer.flip());
					buffer.flip();
				}
				input.close();
				output.close();
				return new DownloadedImage(image.fileId(), ImageIO.read(new ByteArrayInputStream(stream.toByteArray())));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Errors are printed and turned into an empty result, so futures complete normally and
			// callers detect failure by a null id.
			return new DownloadedImage(null, null);
		}
	}
		
	private static record DownloadedImage(UUID id, BufferedImage image) {}
}
