/*
 * Queues image urls with owner ids and fetches them one at a time, handing each bitmap to the
 * event, mood or movie manager chosen by the queue's type. add wraps a url and id into an item and
 * offers it to a growable ring buffer; if no fetch is running and the queue isn't paused, the head
 * item is fetched. Each fetch first asks PHOImageCacheManager for a cached copy and otherwise runs
 * an AsyncTask whose result is cached and then delivered. The head item stays queued while its
 * image is fetched and is removed only on delivery, after which the next head is fetched unless
 * the queue is empty or paused.
 */
package com.elmevia.proxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.elmevia.city.PHOCityEventManager;
import com.elmevia.city.PHOCityMoodManager;
import com.elmevia.movies.PHOMovieManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class PHOCityEvtMoodImgDownloadQueue {
	

	/**
	 * _head indexes the oldest item and _tail the slot the next item goes into; the queue is empty
	 * exactly when they are equal, so one slot always stays unused.
	 */
	private int _head = 0;
	private int _tail = 0;
	
	private Boolean _paused = Boolean.FALSE;
	/**
	 * True from the first fetch until the chain of fetches stops, so offer doesn't start a second
	 * chain while one is running.
	 */
	private Boolean _inProgress = Boolean.FALSE;
	
	// Ring buffer; its capacity is always a power of two, so masking with (length - 1) wraps indices.
	private ArrayList<Object>[] _queue = new ArrayList[1];
		
	public enum PHOImageType  {
		PHOCityEvent,
		PHOCityMood,
		PHOMovie,
	}
	
	/**
	 * Chooses which manager fireImageReceived delivers bitmaps to.
	 */
	private final PHOImageType _type;
	
	public PHOCityEvtMoodImgDownloadQueue(PHOImageType type) {
		_type = type;
	}
	
	private boolean offer(ArrayList<Object> e) {
		doubleCapacityIfNeeded();
        _queue[_tail] = e;
        // With length 4, a tail of 3 wraps to (3 + 1) & 3 = 0.
        _tail = (_tail + 1) & (_queue.length - 1);
        // When a chain is already running it reaches this item by itself once earlier items are
        // delivered.
        if (!_paused && !_inProgress) {
        	beginDownload();
        }
        return true;
	}

	private ArrayList<Object> peek() {
		return isEmpty() ? null : _queue[_head];
	}
	
	private ArrayList<Object> poll() {
		return isEmpty() ? null : remove();
	}
	
	private ArrayList<Object> remove() {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		
		ArrayList<Object> element = _queue[_head];
		_head = (_head + 1) & (_queue.length - 1);
		return element;
	}
	
	public Iterator<ArrayList<Object>> iterator() {
		return new IteratorImpl();
	}

	public int size() {
        // Masking keeps the difference non-negative: with length 8, head 6 and tail 2 give (2 - 6)
        // & 7 = 4 items.
        return (_tail - _head) & (_queue.length - 1);
    }

	public boolean isEmpty() {
        return _tail == _head;
    }
	
    private void doubleCapacityIfNeeded() {
        // Grows when one more add would make tail meet head, which would read as empty; the first
        // add on the initial one-slot array gives (0 + 1) & 0 = 0 and so doubles it to two.
        int next = (_tail + 1) & (_queue.length - 1);
        if (next == _head) {

            int newCapacity = _queue.length << 1;

            ArrayList[] values = new ArrayList[newCapacity];

            int count = size();
            // Copies items in queue order, so the oldest lands at index 0 and the tail becomes the
            // count.
            for (int i = 0; i != count; ++i) {
                values[i] = _queue[(_head + i) & (_queue.length - 1)];
            }
    
            _queue = values;
            _head = 0;
            _tail = count;
        }
    }
    
    private String getUrl(ArrayList<Object> item) {
	    return (String)item.get(0);
    }
    
    private Long getId(ArrayList<Object> item) {
	    return (Long)item.get(1);
    }
	
	public void add(String url, Long ownerId) {
		// Each queued item holds the image url at index 0 and the owner id at index 1
		ArrayList<Object> arr = new ArrayList<Object>();
		arr.add(url);
		arr.add(ownerId);
		this.offer(arr);
	}
	
	/**
	 * Fetches one url off the main thread; onPostExecute runs back on the main thread and hands
	 * the result, possibly null, to bitmapReceived.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... urls) {
        	return loadImageFromNetwork(urls[0]);
		}
		
		  protected void onPostExecute(Bitmap result) {
			  bitmapReceived(result);
		   }
		
		/**
		 * Any failure, such as a bad url or an undecodable stream, gives null, so a failed fetch
		 * still completes its item.
		 */
		private Bitmap loadImageFromNetwork(String url) {
			Bitmap bitmap = null;
            try {
              InputStream in = (InputStream)new URL(url).getContent();
              bitmap = BitmapFactory.decodeStream(in);
              in.close();
              return bitmap;
            } catch (Exception e) {
              e.printStackTrace();
            }
            return null;
        }
    }

	/**
	 * Stops the chain only after the fetch in progress is delivered; start clears the flag but
	 * doesn't itself fetch anything.
	 */
	public void pause() {
		if (!_paused) {	
			_paused = Boolean.TRUE;
		}
	}
	
	public void start() {
		if (_paused) {	
			_paused = Boolean.FALSE;
		}
	}
	
	private class IteratorImpl implements Iterator<ArrayList<Object>> {
		/**
		 * Walks from head to tail without removing items; _tail and _queue are read on every call.
		 */
		private int _index = _head;
		
		public boolean hasNext() {
			return _index != _tail;
		}
		
		public ArrayList<Object> next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			
			ArrayList<Object> element = _queue[_index];
			_index = (_index + 1) & (_queue.length - 1);
			return element;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * The head item stays queued here so the completion path can find its url and id.
	 */
	private void beginDownload() {
		if (!this.isEmpty()) {
			ArrayList<Object> item = peek();
			String url = this.getUrl(item);
			_inProgress = true;
			downloadImageForUrl(url);
		}
	}
	
	/**
	 * Clearing _inProgress lets the next add begin a new chain.
	 */
	private void nextDownloadIfPossible() {
		if (this.isEmpty() || _paused) {
			_inProgress = false;
		} else {
			ArrayList<Object> item = peek();
			String url = this.getUrl(item);
			downloadImageForUrl(url);
		}
	}
	
	/**
	 * On a cache hit delivery happens at once on the calling thread, so a run of cached items is
	 * handled through nested calls back into this method.
	 */
	private void downloadImageForUrl(String url) {
		Bitmap bmp = PHOImageCacheManager.getImageForUrl(url);
		if (bmp != null) {
			fireImageReceived(bmp);
		} else {
			new DownloadImageTask().execute(url);
		}
	}
	
	/**
	 * Relies on the head still being the item whose url was fetched; a null bitmap is skipped by
	 * storeBitmapForUrl and then delivered as is.
	 */
	private void bitmapReceived(Bitmap bmp) {
		ArrayList<Object> item = peek();
		PHOImageCacheManager.storeBitmapForUrl(bmp, this.getUrl(item));
		this.fireImageReceived(bmp);
	}
	
	private void fireImageReceived(Bitmap bmp) {
		// Removing here, after the fetch, is what advances the queue; when the chosen manager is
		// null the item is still consumed without delivery.
		ArrayList<Object> item = remove();
		switch (_type) {
		case PHOCityEvent: {
			if (PHOCityEventManager.manager() != null) {
				PHOCityEventManager.manager().imageReceivedForId(this.getId(item), bmp);
			}
			break;
		}
		case PHOCityMood: {
			if (PHOCityMoodManager.manager() != null) {
				PHOCityMoodManager.manager().imageReceivedForId(this.getId(item), bmp);
			}
			break;
		}
		case PHOMovie: {
			if (PHOMovieManager.manager() != null) {
				PHOMovieManager.manager().imageReceivedForId(this.getId(item), bmp);
			}
			break;
		}
		default:
			break;
		}
		this.nextDownloadIfPossible();
	}
}
