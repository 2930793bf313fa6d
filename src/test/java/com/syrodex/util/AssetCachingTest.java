/*
 * Tests AdHelper image caching, DownloadStreamTask video caching and DownloadManager tracking GETs
 * against a loopback com.sun HttpServer. setUp loads a PNG resource and starts the server, whose
 * handler records each request path in hits. It also routes AsyncTasks to a PausedExecutorService,
 * so nothing runs until finishTasks drains the queue and idles the main looper for the callbacks.
 * Each test looks up cache entries by the decimal string of url.hashCode().
 */
package com.syrodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Asset caching (AdHelper / DownloadStreamTask) and tracking GETs (DownloadManager / FetchURLTask)
 * against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetCachingTest {

	private HttpServer server;
	private String base;
	/**
	 * Synchronized because the handler appends on server threads while the test reads.
	 */
	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds queued AsyncTasks until runAll(), so each test decides when background work happens.
	 */
	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	private Context context;
	private byte[] png;

	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("bitmaps/ic_success.png")) {
			png = is.readAllBytes();
		}
		// Port 0 picks a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.add(path);
			try {
				if (path.equals("/missing")) {
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
				} else if (path.equals("/video-chunked.mp4")) {
					// A length of 0 makes the body chunked. The body is 300 * 1024 = 307200 bytes,
					// below the 5242880 limit set in the video test.
					exchange.sendResponseHeaders(200, 0); // no Content-Length
					exchange.getResponseBody().write(new byte[300 * 1024]);
				} else {
					// big.png is 5 * 1024 * 1024 + 1 = 5242881 bytes, one byte over 5 MiB, and the
					// test expects it refused. Every other path returns the PNG resource.
					byte[] body = path.equals("/big.png") ? new byte[5 * 1024 * 1024 + 1] : png;
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
			} catch (IOException e) {
				// the client may stop reading a refused download
			}
			// Closing ends the exchange even when the write failed.
			exchange.close();
		});
		server.start();
		// Built from the address and port actually bound, since the port is chosen at start.
		base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Runs the queued AsyncTasks, then their onPostExecute on the main looper. */
	private void finishTasks() {
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Records whichever callback fires; a field left null means that callback never ran.
	 */
	private static class Images implements ImageCacheListener {
		Map<String, String> cached;
		String error;

		@Override
		public void onImagesCached(Map<String, String> imageUrls) {
			cached = imageUrls;
		}

		@Override
		public void onImagesFailedToCache(String err) {
			error = err;
		}
	}

	@Test
	public void cachedImageIsFoundAgainByItsKey() {
		String url = base + "/img.png";
		Images listener = new Images();
		AdHelper.cacheImages(context, Collections.singletonList(url), listener);
		finishTasks();

		assertNull(listener.error);
		String path = listener.cached.get(url);
		// An equal length shows the whole body reached the cached file.
		assertTrue(new File(path).length() == png.length);
		String key = Integer.toString(url.hashCode());
		RFMCacheManager cache = RFMCacheManager.instance(context);
		assertTrue(cache.contains(key, RFMCacheManager.IMAGE));
		assertEquals(path, cache.getFilePathDiskCache(key));
		// Decodes the bitmap through the cache and compares its width with the bundled resource
		// image's width.
		assertEquals(48, cache.getBitmap(key).getWidth());
	}

	@Test
	public void imageOverTheSizeCapIsRefused() {
		String url = base + "/big.png";
		Images listener = new Images();
		AdHelper.cacheImages(context, Collections.singletonList(url), listener);
		finishTasks();

		assertNotNull(listener.error);
		assertNull(listener.cached);
		String key = Integer.toString(url.hashCode());
		// The refused download must leave neither a cache entry nor a disk path under its key.
		assertFalse(RFMCacheManager.instance(context).contains(key, RFMCacheManager.IMAGE));
		assertNull(RFMCacheManager.instance(context).getFilePathDiskCache(key));
	}

	@Test
	public void videoOfUnknownSizeWithinTheLimitIsCached() {
		// The criteria RFMNativeAssets uses for a native video
		String url = base + "/video-chunked.mp4";
		CacheCriteria criteria = new CacheCriteria();
		criteria.setCacheData(true);
		criteria.setCacheDataType(RFMCacheManager.VIDEO);
		// Expiry of 7200000 ms, which is two hours.
		criteria.setCacheExpiry(7200000L);
		criteria.setCacheKey(Integer.toString(url.hashCode()));
		criteria.setMaxAllowedSize(5242880);
		final AtomicReference<Object> result = new AtomicReference<Object>();
		// Queued on the paused executor, so it runs inside finishTasks. The handler keeps only the
		// item and ignores the error.
		RFMAsyncTask.executeOnExecutor(new DownloadStreamTask(url, null, new WeakReference<Context>(context), criteria,
				new TaskResponseHandler() {
					@Override
					public void onTaskCompleted(String src, Object item, String error) {
						result.set(item);
					}
				}));
		finishTasks();

		// The item is expected to be a Map from cache key to file path; the cast is unchecked.
		String path = ((Map<String, String>) result.get()).get(criteria.getCacheKey());
		assertEquals(300 * 1024, new File(path).length());
		// With a two-hour expiry, the entry must not count as expired right after caching.
		assertFalse(RFMCacheManager.instance(context).hasCacheEntryExpired(criteria.getCacheKey(), RFMCacheManager.VIDEO));
	}

	@Test
	public void trackingGetReachesServerAndReportsToHandler() throws Exception {
		final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		TaskResponseHandler handler = new TaskResponseHandler() {
			@Override
			public void onTaskCompleted(String url, Object item, String error) {
				answers.add(url + " error=" + error);
			}
		};
		DownloadManager.cache(base + "/track?event=impression", handler);
		DownloadManager.cache(base + "/missing", handler);
		// The executor runs one task at a time, so an empty task ends after both fetches.
		RFMExecutorService.instance().getExecutorService().submit(new Runnable() {
			@Override
			public void run() {
			}
		}).get(30, TimeUnit.SECONDS);

		// hits records paths without queries, so "/track" appears. The order depends on the
		// executor running the fetches one at a time.
		assertEquals(List.of("/track", "/missing"), hits);
		assertEquals(base + "/track?event=impression error=null", answers.get(0));
		// The 404 must be reported with a non-null error.
		assertTrue(answers.get(1).startsWith(base + "/missing error="));
		assertFalse(answers.get(1).endsWith("error=null"));
	}
}
