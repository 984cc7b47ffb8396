/*
 * Runs a load test of token requests against a server using many simulated clients. createTasks
 * prepares each client under ~/.rmc/loadtest, logging it in or registering it, and gives it one
 * encrypted test file, which is kept for later runs. execute then runs one DecryptTask per
 * prepared client on a thread pool, and each task requests a token for its file up to a set number
 * of times. After the maximum duration the pool is interrupted, and the per-task Report counts are
 * summed into success and failure totals and a rate per second. The client log callbacks are
 * empty, so simulator messages are dropped.
 */
package com.cysatro.rmc.actions;

import com.jalmenia.common.cli.Argument;
import com.jalmenia.common.cli.ArgumentSet;
import com.jalmenia.common.cli.CommandParser;
import com.jalmenia.common.io.file.FileUtils;
import com.jalmenia.common.logging.Logger;
import com.jalmenia.common.util.StringUtils;
import com.cysatro.common.shared.JsonMembership;
import com.cysatro.nxl.NxlException;
import com.cysatro.nxl.NxlFile;
import com.cysatro.nxl.Rights;
import com.cysatro.rmc.client.Client;
import com.cysatro.rmc.client.ClientConfig;
import com.cysatro.rmc.ui.simulator.Simulator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.ParseException;

public class LoadTestAction implements Action, Client.Log {

	/* (non-Javadoc)
	 * @see com.cysatro.rmc.actions.Action#execute(java.lang.String[])
	 */
	@Override
	public void execute(String[] args) {
		CommandParser parser = new CommandParser(LoadTestConfig.class, true);
		try {
			parser.build();
			if(CommandParser.hasHelp(args)) {
				// Help is checked before parse, so -h prints usage without preparing any client.
				parser.printHelp("java -jar rmc.jar --cmd LoadTest");
				return;
			}
			LoadTestConfig config = (LoadTestConfig) parser.parse(args);
			int clientCount = config.getClientCount();
			int limit = config.getRequestLimit();
			long delay = config.getDelay();
			int duration = config.getDuration();

			boolean clean = config.isClean();
			String tenant = config.getTenant();
			String router = config.getRouter();

			// The list can be shorter than clientCount, because clients that fail during
			// preparation are skipped.
			List<DecryptTask> tasks = createTasks(clientCount, limit, delay, clean, router, tenant);
			// A cached pool starts a new thread when none is idle, so all tasks submitted together
			// run at once.
			ExecutorService executor = Executors.newCachedThreadPool();
			Logger.info("Running load test...");
			long begin = System.nanoTime();
			// Each task is submitted without waiting, so the duration below can cut the run short;
			// the futures keep the order of the tasks.
			List<Future<Report>> futures = new ArrayList<Future<Report>>(tasks.size());
			for(DecryptTask task: tasks)
				futures.add(executor.submit(task));
			// shutdown accepts no further tasks; if they have not all ended after duration
			// seconds, shutdownNow interrupts them and each task stops at its next interrupt
			// check.
			executor.shutdown();
			if(!executor.awaitTermination(duration, TimeUnit.SECONDS)) {
				executor.shutdownNow();
			}
			// The measured time spans submission to termination or timeout, so client preparation
			// is not counted.
			long end = System.nanoTime();
			int success = 0;
			int failed = 0;
			long time = end - begin;
			for(Future<Report> future: futures) {
				try {
					// get() waits for each task's report; a task that threw is logged, and its
					// counts are left out of the totals.
					Report report = future.get();
					success += report.getSuccess();
					failed += report.getFailed();
				} catch (ExecutionException e) {
					Logger.error(e);
				}
			}

			Logger.warning("Success:", success + ",", "Failed request:", failed);
			// Successes per second from nanoseconds: 50000 successes in 25000000000 ns give 50000
			// * 1000000000 / 25000000000 = 2000. The L suffix keeps the product in long.
			Logger.info("QPS:", success * 1000000000L/time);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			parser.printHelp("java -jar rmc.jar --cmd LoadTest");
		} catch (InterruptedException e) {
			Logger.error(e);
		}
	}

	private List<DecryptTask> createTasks(int count, int limit, long delay, boolean clean, String router, String tenant) {
		// Client data lives in per-client subdirectories here and is reused between runs unless
		// clean deletes the whole directory first.
		File home = new File(System.getProperty("user.home"), ".rmc/loadtest");
		if(clean) {
			Logger.info("Cleaning cached clients.");
			FileUtils.deleteFile(home);
		}
		// These rights are written into each newly created test file.
		Rights[] rights = new Rights[] {Rights.VIEW,
				Rights.DOWNLOAD,
				Rights.WATERMARK,
				Rights.SHARE };
		byte[] testContent = StringUtils.toBytesQuietly("123345");
		// One stream is shared by all clients; reset() rewinds it to position 0 before each
		// encrypt.
		InputStream is = new ByteArrayInputStream(testContent);
		Logger.info("Preparing test clients...");
		List<DecryptTask> tasks = new ArrayList<DecryptTask>(count);
		for(int i = 0; i < count; i ++) {
			System.out.print(".");
			// One dot per client, with a line break after every 101 dots (i = 100, 201, ...).
			if(i % 101 == 100)
				System.out.println();
			// Ids are 1-based and zero-padded: i = 0 gives lt_0001 and i = 41 gives lt_0042.
			String clientId = String.format("lt_%04d", i + 1);
			File dataDir = new File(home, clientId);
			// An existing directory is reused; if it cannot be created, only this client is
			// skipped.
			if(!dataDir.exists() && !dataDir.mkdirs()) {
				Logger.error("Failed to create data dir:", dataDir.getAbsolutePath());
				continue;
			}

			// The stored settings are loaded from the client's directory, then tenant, router and
			// cache size are overwritten on every run.
			ClientConfig config = Simulator.loadConfig(dataDir);
			config.setTenant(tenant);
			// The clients use the router of the option, its default when absent.
			config.setRouter(router);
			config.setCacheSize(1);

			Simulator client = new Simulator(config, this);
			try {
				client.init();
				String email = config.getEmail();
				String password = config.getPassword();
				String displayName = config.getUserName();
				// Login is tried first and registration only if it fails. A 304 reply to
				// registration is reported as a login failure, and any other reply but 200 as a
				// registration failure. Both cases skip the client.
				if(!client.login(email, password)) {
					int ret = client.register(email, password, displayName);
					if(ret == HttpURLConnection.HTTP_NOT_MODIFIED) {
						Logger.error("Failed to login client:", clientId);
						continue;
					} else if(ret != HttpURLConnection.HTTP_OK) {
						Logger.error("Registration failed:", clientId);
						continue;
					}
				}
				File file = new File(dataDir, "lt.nxl");
				// The encrypted test file is made once per client and reused by later runs.
				if(!file.exists()) {
					JsonMembership membership = client.getDefaultMembership();
					is.reset();
					FileOutputStream fos = new FileOutputStream(file);
					boolean written = false;
					try {
						client.encrypt(membership, is, testContent.length, fos, ".txt", rights, "{}");
						written = true;
					} finally {
						fos.close();
						// A partial file would be reused by later runs, so it is removed.
						if(!written)
							file.delete();
					}
				}
				// The file is parsed and closed at once; the task only hands the parsed object to
				// getToken.
				NxlFile nxl = NxlFile.parse(file);
				nxl.close();
				tasks.add(new DecryptTask(client, nxl, limit, delay));
			} catch (IOException e) {
				Logger.error(e);
			} catch (GeneralSecurityException e) {
				Logger.error(e);
			} catch (NxlException e) {
				Logger.error(e);
			}
		}
		// Ends the line of progress dots.
		System.out.println();
		Logger.warning("Clients initialized:", tasks.size());
		return tasks;
	}

	@ArgumentSet
	public static final class LoadTestConfig {
		@Argument(shortName = "h",description="help", hasArg=false, required=false, defaultValue="")
		private boolean help;

		@Argument(shortName = "cc", description="number of clients, default: 100", hasArg=true, required=false, defaultValue="100")
		private int clientCount;

		@Argument(shortName = "m", description="Requests per client, default: 1000", hasArg=true, required=false, defaultValue="1000")
		private int requestLimit;

		@Argument(description="Router url, default = https://r.vault.example/router", hasArg=true, required=false, defaultValue="https://r.vault.example/router")
		private String router;

		@Argument(shortName = "t", description="Tenant name, default: vault.example", hasArg=true, required=false, defaultValue="vault.example")
		private String tenant;

		/**
		 * Milliseconds slept between one client's requests; 0 means no sleep.
		 */
		@Argument(description="request delay in milliseconds, default: 0", hasArg=true, required=false, defaultValue="0")
		private long delay;

		/**
		 * Seconds execute waits for all tasks before interrupting them.
		 */
		@Argument(description="Max duration in seconds, default: 600", hasArg=true, required=false, defaultValue="600")
		private int duration;

		@Argument(description="Clean cached clients, default: false", hasArg=false, required=false, defaultValue="")
		private boolean clean;

		/**
		 * @param help the help to set
		 */
		public void setHelp(boolean help) {
			this.help = help;
		}

		/**
		 * @return the help
		 */
		public boolean isHelp() {
			return help;
		}

		/**
		 * @param clientCount the clientCount to set
		 */
		public void setClientCount(int clientCount) {
			this.clientCount = clientCount;
		}

		/**
		 * @return the clientCount
		 */
		public int getClientCount() {
			return clientCount;
		}

		/**
		 * @param requestLimit the requestLimit to set
		 */
		public void setRequestLimit(int requestLimit) {
			this.requestLimit = requestLimit;
		}

		/**
		 * @return the requestLimit
		 */
		public int getRequestLimit() {
			return requestLimit;
		}

		/**
		 * @param router the router to set
		 */
		public void setRouter(String router) {
			this.router = router;
		}

		/**
		 * @return the router
		 */
		public String getRouter() {
			return router;
		}

		/**
		 * @param tenant the tenant to set
		 */
		public void setTenant(String tenant) {
			this.tenant = tenant;
		}

		/**
		 * @return the tenant
		 */
		public String getTenant() {
			return tenant;
		}

		/**
		 * @param delay the delay to set
		 */
		public void setDelay(long delay) {
			this.delay = delay;
		}

		/**
		 * @return the delay
		 */
		public long getDelay() {
			return delay;
		}

		/**
		 * @param duration the duration to set
		 */
		public void setDuration(int duration) {
			this.duration = duration;
		}

		/**
		 * @return the duration
		 */
		public int getDuration() {
			return duration;
		}

		/**
		 * @param clean the clean to set
		 */
		public void setClean(boolean clean) {
			this.clean = clean;
		}

		/**
		 * @return the clean
		 */
		public boolean isClean() {
			return clean;
		}
	}

	/**
	 * Messages from the simulated clients are dropped, so output stays limited to progress and
	 * totals.
	 */
	@Override
	public void log(Object message) {
	}

	@Override
	public void log(Object message, boolean in) {
	}

	/**
	 * Sends up to limit token requests for one client's file in sequence and counts their outcomes
	 * in a Report of its own.
	 */
	private static final class DecryptTask implements Callable<Report> {
		private Client client;
		private NxlFile nxl;
		private int limit;
		private long delay;

		public DecryptTask(Client client, NxlFile nxl, int limit, long delay) {
			this.client = client;
			this.nxl = nxl;
			this.limit = limit;
			this.delay = delay;
		}

		@Override
		public Report call() throws IOException, GeneralSecurityException, InterruptedException, NxlException {
			Report report = new Report();
			// With limit 0 or below no request is sent, and the report is still ended and
			// returned.
			for(int i = 0; i < limit; i ++) {
				try {
					client.getToken(nxl);
					report.success();
				} catch(IOException | NxlException e) {
					// A request the server refuses counts as failed.
					report.failed();
				}
				// An interrupt, for example from shutdownNow, stops the loop early, also during the
				// delay. The report keeps the counts made so far.
				if(Thread.interrupted())
					break;
				if(this.delay > 0L) {
					try {
						Thread.sleep(delay);
					} catch(InterruptedException e) {
						break;
					}
				}
			}
			report.end();
			// Logs which client's user has finished, including after an early stop.
			Logger.info("Request tokens task completed:", client.getLoginUser().getName());
			return report;
		}
	}

	/**
	 * Holds one task's counts and timing. Only the task's thread updates it, and Future.get()
	 * makes the values visible to the thread that sums them.
	 */
	public static final class Report {
		private long begin;
		private long end;
		private int success;
		private int failed;

		public Report() {
			this.begin = System.nanoTime();
		}

		public void end() {
			this.end = System.nanoTime();
		}

		public void success() {
			this.success ++;
		}

		public void failed() {
			this.failed ++;
		}

		/**
		 * Nanoseconds from construction to end(); it is meaningful only once end() has been
		 * called.
		 */
		public long getTime() {
			return this.end - this.begin;
		}

		/**
		 * @return the success
		 */
		public int getSuccess() {
			return success;
		}

		/**
		 * @return the failed
		 */
		public int getFailed() {
			return failed;
		}
	}
}
