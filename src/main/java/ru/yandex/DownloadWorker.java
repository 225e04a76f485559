/*
 * Runs queued download jobs on one background thread, which is started on demand. enqueue adds a
 * job, putting priority 1 at the front, and then wakes or restarts the thread. run then loops: it
 * takes the first eligible job, builds its URL, performs the HTTP exchange, and then either
 * reschedules the job or removes it. The queue list guards queue, currentJob and thread, and it is
 * also the wait/notify monitor. While networkReady is false and Downloader.d() is null, only jobs
 * whose j() is Integer.MIN_VALUE are eligible.
 */
package ru.yandex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.conn.ConnectTimeoutException;

import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Класс {@code DownloadWorker} в отдельном потоке выполняет задания {@code DownloadJob}
 * из очереди, загружая данные по HTTP.
 */
public final class DownloadWorker implements Runnable {

	private boolean stopped;
	private Thread thread;
	private DownloadJob currentJob;
	private Downloader downloader;
	private final ArrayList queue;
	/**
	 * It is written by run outside the queue lock when a job finishes, so it is volatile to let
	 * other threads see the change.
	 */
	private volatile boolean networkReady;

	public DownloadWorker(Downloader downloader) {
		this.downloader = downloader;
		queue = new ArrayList();
		networkReady = Downloader.d() != null;
	}

	private DownloadJob nextReadyJob() {
		synchronized (queue) {
			// Нужно чтобы наверняка посчитать в течение всего прохода
			long now = System.currentTimeMillis();
			if (!queue.isEmpty()) {
				if (networkReady || Downloader.d() != null) {
					for (int i = 0, len = queue.size(); i < len; ++i) {
						DownloadJob job = (DownloadJob)queue.get(i);
						// The scan follows list order, so jobs inserted at the front by enqueue
						// are found first, but only when their l() is strictly before now.
						if (job.l() < now) {
							return job;
						}
					}
				} else {
					for (Iterator it = queue.iterator(); it.hasNext();) {
						// Сеть еще не определена, берём только задания с особым типом
						DownloadJob job = (DownloadJob)it.next();
						if (job.j() == Integer.MIN_VALUE && job.l() < now) {
							return job;
						}
					}
				}
			}
			return null;
		}
	}

	private boolean hasReadyJob() {
		synchronized (queue) {
			// The monitor is reentrant, so the nested lock taken by nextReadyJob does not block.
			return nextReadyJob() != null;
		}
	}

	private void ensureWorkerThread() {
		synchronized (queue) {
			// run clears thread when it exits, so a fresh thread is started after the old one has
			// quit; otherwise notifyAll wakes the live one from its wait.
			if (thread == null || !thread.isAlive()) {
				// Запускаем поток скачивания
				thread = new Thread(this);
				thread.setName("ymm-downloader-data");
				thread.start();
			} else {
				queue.notifyAll();
			}
		}
	}

	public void resume() {
		stopped = false;
		ensureWorkerThread();
	}

	public void enqueue(DownloadJob job) {
		// A job whose b() is true is still accepted after stop.
		if (stopped && !job.b()) {
			// Если скачивание остановлено, то прекращаем
			return;
		}

		synchronized (queue) {
			// Enqueuing such a job makes ordinary jobs wait again until one of these completes or
			// Downloader.d() becomes non-null.
			if (job.j() == Integer.MIN_VALUE) {
				networkReady = false;
			}

			// The job currently being processed is not removed, so run never loses the job it
			// holds.
			if (queue.contains(job) && !job.a() && !job.equals(currentJob)) {
				// Убираем задание, чтобы добавить его в очередь заново
				queue.remove(job);
			}
			job.b(0L);
			if (job.getPriority() == 1) {
				queue.add(0, job);
			} else {
				queue.add(job);
			}

			ensureWorkerThread();
		}
	}

	public void stop() {
		stopped = true;
		synchronized (queue) {
			queue.clear();
			queue.notifyAll();
		}
	}

	public void markNetworkReady() {
		synchronized (queue) {
			networkReady = true;
			queue.notifyAll();
		}
	}

	public Thread getThread() {
		// Пинаем поток, мало ли
		synchronized (queue) {
			queue.notifyAll();
		}
		return thread;
	}

	@Override
	public void run() {
		try {
			while (true) {
				if (stopped) {
					return;
				}
				while (hasReadyJob()) {
					DownloadJob job = nextReadyJob();
					currentJob = job;
					if (job != null) {
						InputStream is = null;
						BufferedOutputStream os = null;
						HttpURLConnection conn = null;
						try {
							// Once c() reaches 4, the exchange is skipped and the finally block
							// drops the job.
							if (job.c() < 4) {
								job.h();
								StringBuilder url = new StringBuilder(job.m());
								// Установка языка
								if (downloader != null) {
									int pos = url.indexOf("?");
									// For example, "h/p?x=1" gets "&", "h/p?" gets nothing because
									// it ends with "?", and "h/p" gets "?", before "lang=" is
									// appended.
									if (pos > 0 && !url.toString().endsWith("?")) {
										url.append("&");
									} else if (url.indexOf("?") == -1) {
										url.append("?");
									}
									url.append("lang=");
									url.append(cm.a());
									if (ch.d() && downloader.g() != null) {
										url.append("&api_key=").append(downloader.g());
									}
									if (Downloader.getUUID() != null) {
										url.append("&uuid=").append(Downloader.getUUID());
									}
								}

								job.j();
								url.toString();
								// Стартуем соединение
								conn = (HttpURLConnection)new URL(url.toString()).openConnection();
								// Установка таймаутов
								conn.setConnectTimeout(30000);
								conn.setReadTimeout(30000);
								if (job.e() == 1 &&
									job.n() != null &&
									job.n().length > 0) {
									conn.setDoOutput(true);
									conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge_here");
									// The buffer is sized to the whole body, so the body goes out
									// in a single flush.
									os = new BufferedOutputStream(conn.getOutputStream(), job.n().length);
									os.write(job.n());
									os.flush();
								}
								// Reading the status code sends the request and any body written
								// above.
								int responseCode = conn.getResponseCode();
								job.b(responseCode);
								// При ошибке сервера тело ответа не читаем
								if (responseCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
									is = new BufferedInputStream(conn.getInputStream(), 8000);
									job.a(Utils.a(is));
								}
							}
						} catch (SocketTimeoutException e) {
							job.j();
						} catch (ConnectTimeoutException e) {
							job.j();
						} catch (ConnectException e) {
							job.j();
						} catch (IOException e) {
							job.j();
						} finally {
							if (os != null) {
								try {
									os.close();
								} catch (IOException e) {}
							}
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {}
							}
							if (conn != null) {
								conn.disconnect();
							}
							try {
								// A job that passes this check stays queued with a new time b(now
								// + d()), so it becomes eligible again once that moment has
								// passed.
								if (job.c() < 4 && !job.g()) {
									job.b(System.currentTimeMillis() + job.d());
									synchronized (queue) {
										currentJob = null;
									}
									Thread.sleep(10);
								} else {
									if (job.j() == Integer.MIN_VALUE) {
										networkReady = true;
									}
									synchronized (queue) {
										queue.remove(job);
										currentJob = null;
									}
								}
							} catch (Throwable e) {}
						}
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}
					}
				}

				synchronized (queue) {
					if (!hasReadyJob() && !stopped) {
						try {
							// It waits 60 seconds when the queue is empty and 500 ms when jobs are
							// only waiting for their time; enqueue, stop, markNetworkReady and
							// getThread cut the wait short.
							queue.wait(queue.isEmpty() ? 60000 : 500);
						} catch (Exception e) {
							// Do nothing
						}
					}

					// The thread ends when nothing is queued; the next enqueue starts a new one.
					if (queue.isEmpty()) {
						break;
					}
				}
			}
		} catch (Exception e) {
		} catch (Error e) {
		} finally {
			// Clearing thread under the lock lets ensureWorkerThread see at once that a new thread
			// is needed.
			synchronized (queue) {
				thread = null;
			}
		}
	}
}
