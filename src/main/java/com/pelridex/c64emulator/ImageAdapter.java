/*
 * Feeds a GridView with snapshot thumbnails in three groups: system entries added one by one,
 * entries fetched over the network, and local .s64 files from app storage, the public downloads
 * folder or the system download manager. The backing list keeps items in that group order.
 * getCount and getRealPosition pad the last row of each group and insert a full separator row
 * after the system and internet groups, so each grid position maps either to a list index or to a
 * negative code for a blank or heading cell. Local thumbnails are decoded on the spot from a
 * "[CS]" header in the snapshot file, while internet thumbnails arrive through a Volley
 * ImageLoader callback. Every change schedules a coalesced refresh through a handler instead of
 * notifying the grid at once.
 */
package com.pelridex.c64emulator;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

public class ImageAdapter extends BaseAdapter implements ImageLoader.ImageListener {
	/**
	 * Selects how an item's name becomes a file or stream: INTERNET and FILES_DIR share the app
	 * files directory, DOWNLOAD_DIR uses the public downloads folder, DOWNLOAD_MANAGER uses a
	 * content URI recorded in downloadManagerUris, and UNKNWON resolves to nothing.
	 */
	public enum fileType {
		UNKNWON,
		INTERNET,
		FILES_DIR,
		DOWNLOAD_DIR,
        DOWNLOAD_MANAGER,
	}

    /**
     * Failed network thumbnails are ignored; the item keeps a null image, so getView shows
     * dummyBitmap for it.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * One grid entry: url holds the file name, imgUrl holds only the network thumbnail address,
     * and resId is a key for setBitmap, -1 when unused.
     */
    private class item {
		public String url;
		public int    resId;
		public Bitmap image;
		public String imgUrl;
		fileType	  type;

		public item() {
			resId = -1;
			type  = fileType.UNKNWON;
		}

		public item(String _url, int _resId, Bitmap _image) {
			url = _url;
			resId = _resId;
			image = _image;
			type  = fileType.FILES_DIR;
		}
	}

    private List<item> list;
    private GridView mGridView;
    public Bitmap emptyBitmap;
    public Bitmap dummyBitmap;
    private Context mContext;
    private float  mDefaultTextSize;
    public String  baseUrl;

    /**
     * Number of system items at the front of list; inetItemCount counts the internet items that
     * follow, and whatever remains of list is local files.
     */
    private int systemItemCount;
    private final static String fileExt = ".png";

    /**
     * Refreshes go through this handler so that a burst of image arrivals causes a single
     * notifyDataSetChanged.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private static final int MSG_UPDATE = 1;
    /**
     * Holds the adapter through a WeakReference, so pending messages do not keep it reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ImageAdapter> mAdapter;
        public MyHandler(ImageAdapter adapter) {
            mAdapter = new WeakReference<ImageAdapter>(adapter);
        }
        @Override
        public void handleMessage(Message msg) {
            ImageAdapter adapter = mAdapter.get();
            if (adapter != null) {
                switch (msg.what) {
                    case MSG_UPDATE:
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        }
        /**
         * Each call cancels any queued refresh and queues one 50 ms later, so calls arriving
         * within 50 ms of each other yield one grid update.
         */
        public void notifyDataSetChanged () {
            this.removeMessages(MSG_UPDATE);
            sendEmptyMessageDelayed(MSG_UPDATE, 50 /*ms*/);
        }
    };

    /**
     * Empties every group and forgets download-manager URIs, but leaves any queued refresh in
     * place.
     */
    public void clear () {
        list.clear();
        downloadManagerUris.clear();
        systemItemCount = 0;
        inetItemCount   = 0;
        imageCancelled  = false;
    }

    /**
     * Drops only the local-file tail of list, relying on system and internet items sitting in
     * front; all download-manager URIs go too, since those items are local. Example: with 2
     * system, 4 internet and 3 local items, the last 3 are removed.
     */
    public void clearFiles() {
        int entriesToRemove = list.size() - inetItemCount - systemItemCount;
        for (int i = 0; i < entriesToRemove; i++) {
            list.remove(list.size() - 1);
        }
        downloadManagerUris.clear();
        imageCancelled = false;
    }

	private int	 inetItemCount   = 0;
	private boolean imageCancelled = false;
	private Map<String, Uri> downloadManagerUris = new ArrayMap<String, Uri>();

	public ImageAdapter(Context c, GridView gv) {
		list 		 = new ArrayList<item>();
		baseUrl 	 = "";
		systemItemCount = 0;
		mDefaultTextSize = 0;
		mContext = c;
		mGridView = gv;
		_borderPaint = new Paint();
		_borderPaint.setStyle(Paint.Style.STROKE);
		_borderPaint.setStrokeWidth(2);
		_borderPaint.setColor(Color.WHITE);
	}

	/**
	 * Empty cells needed to fill the last row of a group: items=2 with cols=3 gives 1, while
	 * items=6 gives 0.
	 */
	private int rowItemsLeft (int items, int cols) {
		int left = items % cols;
		if (left != 0)
			left = cols - left;
		return left;
	}

	/**
	 * Maps a grid position to a list index by retracing the layout of getCount. Returns -1 for
	 * padding cells, -2 and -4 for the first cell of the separator rows before the internet and
	 * local groups, and -3 and -5 for the rest of those rows. Example with cols=3, 2 system and 4
	 * internet items: 2 gives -1, 3 gives -2, 4 and 5 give -3, 6 gives index 2, 10 and 11 give -1,
	 * 12 gives -4, and 15 gives index 6.
	 */
	public int getRealPosition (int position) {
		int cols = mGridView.getNumColumns();
		// A negative column count, as reported before layout, maps no cell.
		if (cols < 0)
			return -1;
		if (position >= systemItemCount) {
			// adjust position of system items due to padding of last row
			position -= rowItemsLeft(systemItemCount, cols);
			if (position < systemItemCount)
				return -1;
			// space between system and internet files
			position -= cols;
			// After both subtractions, the first cell of the separator row lands exactly cols
			// below systemItemCount.
			if (position == systemItemCount - cols)
				return -2;
			if (position < systemItemCount)
				return -3;
		}
		int count = systemItemCount + inetItemCount;
		if (position >= count) {
			// adjust position of internet items due to padding of last row
			position -= rowItemsLeft(inetItemCount, cols);
			if (position < count)
				return -1;
			// space between internet and local files
			position -= cols;
			if (position == count - cols)
				return -4;
			if (position < count)
				return -5;
		}
		return position;
	}

	@Override
	public int getCount() {
		int cols = mGridView.getNumColumns();
		if (cols < 0) return 0;
		int count = list.size();
		count += rowItemsLeft (systemItemCount, cols) + cols;
		count += cols + rowItemsLeft (inetItemCount, cols);
	    return count;
	}

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Takes a list index as returned by getRealPosition, not a grid position; out of range gives
     * null.
     */
    public String getItemUrl (int position) {
		if ((position >= 0) && (position < list.size()))
			return list.get(position).url;
		return null;
    }

    public int getItemResId (int position) {
		if ((position >= 0) && (position < list.size()))
			return list.get(position).resId;
		return -1;
    }

	public fileType getItemType (int position) {
		if ((position >= 0) && (position < list.size()))
			return list.get(position).type;
		return fileType.UNKNWON;
	}

	/**
	 * A name registered by addDirListManager wins whatever the item's type and yields its decoded
	 * content URI as the only entry, which is null if decoding fails. Otherwise the result holds
	 * the existing files among getFile's candidates, snapshot subfolder first, or is null when
	 * none exist.
	 */
	public String[] getItemPath (int position) {
		if ((position >= 0) && (position < list.size())) {
			item el = list.get(position);
			if (downloadManagerUris.containsKey(el.url)) {
				String path = null;
				try {
					path = URLDecoder.decode(downloadManagerUris.get(el.url).toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {}
				String[] retval = {path};
				return retval;
			}
			File files[] = getFile(el.type, el.url);
			if (files != null) {
                List<String> f = new ArrayList<String>();
                for (File file : files) {
                    if (file.exists()) {
                        String path = file.getAbsolutePath();
                        f.add(path);
                    }
                }
                if (f.size() > 0) {
                    String[] retval = new String[f.size()];
                    f.toArray(retval);
                    return retval;
                }
            }
		}
		return null;
	}

	/**
	 * Attaches the image to the first item whose resId matches; later duplicates stay untouched,
	 * and no match means no refresh.
	 */
	public void setBitmap (int resId, Bitmap img) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).resId == resId) {
				list.get(i).image = img;
				mHandler.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Counts as a system item, so every addItem call must come before internet and local items or
	 * getRealPosition mislabels the list.
	 */
	public void addItem (String url, int resId, Bitmap img) {
		list.add(new item (url, resId, img));
		systemItemCount++;
        mHandler.notifyDataSetChanged();
    }

	/**
	 * Internet items get a thumbnail URL and an asynchronous Volley request answered in
	 * onResponse, so baseUrl must be set first. Other types decode their thumbnail now, on the
	 * calling thread. Only internet items raise inetItemCount; local ones are counted as what is
	 * left of list.
	 */
	public void addItems (String[] items, fileType type) {
		for (int i = 0; i < items.length; i++) {
			item newItem = new item(items[i], -1, null);
			newItem.type = type;

			if (type == fileType.INTERNET) {
				newItem.imgUrl = baseUrl + newItem.url + fileExt;
			} else {
				newItem.image = LoadImage(type, newItem.url);
			}
			list.add(newItem);
			if (type == fileType.INTERNET) {
				// Requested after list.add, so a response delivered immediately from cache can
				// already find the item.
				ImageLoader imageLoader = ImageQueue.getInstance(mContext).getImageLoader();
				imageLoader.get(newItem.imgUrl, this);
			}
		}
		if (type == fileType.INTERNET)
			inetItemCount += items.length;
		mHandler.notifyDataSetChanged();
	}

	/**
	 * With one stream, that image is returned as is. With both the subfolder copy and the
	 * directory copy, the second is the background and the middle three fifths of the first are
	 * scaled into its bottom-right region with a white border. Example: a 400x300 screen gives src
	 * (80,60,320,240); a 384x272 background gives dst (230,163,384,272). Any failure, including an
	 * image that does not decode, returns null.
	 */
	private Bitmap LoadImage (fileType type, String fileUrl) {
		try {
			InputStream[] istr = getInputStream(type, fileUrl);
			if (istr != null) {
				if (istr.length >= 2) {
					Rect frame = new Rect(24, 35, 344, 235);
					Bitmap background = LoadImage(istr[1]);
					Bitmap screen = LoadImage(istr[0]);
					Bitmap combined = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
					Canvas canvas = new Canvas(combined);
					canvas.drawBitmap(background, 0f, 0f, null);
					Rect src = new Rect (screen.getWidth() * 1 / 5, screen.getHeight() * 1 / 5, screen.getWidth() * 4 / 5, screen.getHeight() * 4 / 5);
					Rect dst = new Rect (background.getWidth() * 3 / 5, background.getHeight() * 3 / 5, background.getWidth(), background.getHeight());
					canvas.drawBitmap(screen, src, dst, null);
					canvas.drawRect(dst, _borderPaint);
					return combined;
				}
				return LoadImage(istr[0]);
			}
		} catch (Exception e){}
		return null;
	}

	/**
	 * The 11-byte header holds "[CS]", a little-endian count that must be at least 3, byte 8 as
	 * mode (1 for zlib-deflated, 2 for stored) and a little-endian payload size in bytes 9-10;
	 * bytes 6-7 are not checked. The payload must come back from a single read call, so a short
	 * read fails, and the stream is always closed.
	 */
	private Bitmap LoadImage (InputStream istr) {
		byte data[] = new byte [64 * 1024];

		if (istr == null) return null;


		try {
			// check "[CS]" header, image count and mode
			if (istr.read(data, 0, 11) != 11)
				return null;
			if (data[3] != ']' || data[2] != 'S' || data[1] != 'C' || data[0] != '[')
				return null;
			int count = data[4] | (data[5] << 8);
			if (count < 3)
				return null;
			byte mode = data[8];
			if (mode != 2 && mode != 1)
				return null;
			boolean compress = (mode == 1);
			// Example: bytes 9-10 of 0x34, 0x12 give 4660. The size stays within 0..65535, so it
			// always fits the 64 KiB buffer.
			int size = unsignedByte(data[9]) | (unsignedByte(data[10]) << 8);
			if (size <= 0)
				return null;
			if (istr.read(data, 0, size) != size)
				return null;

			ByteArrayInputStream barr = new ByteArrayInputStream (data, 0, size);
			if (compress) {
				InflaterInputStream inflr = new InflaterInputStream(barr);
				return BitmapFactory.decodeStream(inflr);
			}
			return BitmapFactory.decodeStream(barr);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				istr.close();
			} catch (Exception e) {}
		}
	}

	private Paint _borderPaint;

	/**
	 * Widens a byte without sign extension: (byte)0xF0 gives 240, not -16.
	 */
	public static int unsignedByte (byte signed) {
		return signed & 0xFF;
	}

	/**
	 * The caller owns the returned streams and must close them. Download-manager items open only
	 * if addDirListManager recorded their URI. An exception stops collection, but streams already
	 * opened are still returned; null when none opened.
	 */
	public InputStream[] getInputStream (fileType type, String fileUrl) {

		List<InputStream> istr = new ArrayList<InputStream>();

		try {
			if (type == fileType.DOWNLOAD_MANAGER) {
				if (downloadManagerUris.containsKey(fileUrl)) {
					istr.add(mContext.getContentResolver().openInputStream(downloadManagerUris.get(fileUrl)));
				}
			} else {
				File files[] = getFile(type, fileUrl);
				if (files != null) {
					for (File file : files) {
						if (file.exists()) {
							istr.add(new FileInputStream(file));
						}
					}
				}
			}
		} catch (Exception e) {}
		if (istr.size() > 0) {
			InputStream[] retval = new InputStream[istr.size()];
			istr.toArray(retval);
			return retval;
		}
		return null;
	}


	/**
	 * FILES_DIR and INTERNET names are looked for first in the user snapshot subfolder, then in
	 * the directory itself; LoadImage depends on this order, using the second as background.
	 */
	public File[] getFile (fileType type, String fileUrl) {
		File dir = getFile (type);
		if (dir != null) {
	        if ((type == fileType.FILES_DIR) || (type == fileType.INTERNET)) {
                return new File[]{
                        new File(new File(dir, StartActivity.C64_USER_SNAPSHOT_FOLDER), fileUrl),
                        new File(dir, fileUrl),
                };
            } else {
                return new File[]{new File(dir, fileUrl)};
            }
        }
		return null;
	}

	/**
	 * DOWNLOAD_MANAGER and UNKNWON have no directory and give null, as does any exception from the
	 * lookup.
	 */
	public File getFile (fileType type) {
		try {
			switch (type) {
			case DOWNLOAD_DIR:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			case FILES_DIR:
			case INTERNET:
				return mContext.getFilesDir();
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Adds the .s64 files, matched case-insensitively, found directly in the type's directory,
	 * skipping the three reserved snapshot names and any name in exclude. Nothing is added and no
	 * refresh is queued when the directory is missing or yields no names.
	 */
	public void addDirList (fileType type, final List<String> exclude) {
		List<String> files = new ArrayList<String>();
		File dirs = getFile (type);
		if (dirs == null) return;
		String[] fileNames = dirs.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".s64")
						&& !name.equals(StartActivity.USER_SNAPSHOT_FILE)
						&& !name.equals(StartActivity.SYSTEM_SNAPSHOT_FILE)
						&& !name.equals(StartActivity.C64_SNAPSHOT_FILE);
			}
		});
		if (fileNames != null) {
			for (int i = 0; i < fileNames.length; i++) {
				if (!exclude.contains(fileNames[i])) {
					files.add(fileNames[i]);
				}
			}
			if (files.size() > 0)
				addItems(files.toArray(new String[files.size()]), type);
		}
	}

	/**
	 * Adds successfully completed downloads by display name, with no extension filter, recording
	 * each local URI for getInputStream and getItemPath. Two downloads with the same name both
	 * appear, but the map keeps only the later URI.
	 */
	public void addDirListManager (final List<String> exclude) {
		DownloadManager manager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		if (manager == null) return;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
		Cursor cursor = manager.query(query);
		List<String> files = new ArrayList<String>();
		if (cursor.moveToFirst()) {
			do {
				int filenameIdx = cursor.getColumnIndex("_display_name");
				int localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

				if ((-1 != filenameIdx) && (-1 != localUriIdx)) {
					String filename = cursor.getString(filenameIdx);
					if (!exclude.contains(filename)) {
						files.add(filename);
						Uri uri = Uri.parse(cursor.getString(localUriIdx));
						downloadManagerUris.put(filename, uri);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		if (files.size() > 0)
			addItems(files.toArray(new String[files.size()]), fileType.DOWNLOAD_MANAGER);
	}

	/**
	 * getCount adds at least one separator row to the system items, so the count test holds only
	 * when it returns 0 for a negative column count.
	 */
	public boolean needReload() {
		// if less items then system items or cancelled
		return ((getCount() <= systemItemCount) || (imageCancelled));
	}

    /**
     * Drops a queued refresh; pending Volley requests are left running.
     */
    public void cancel() {
        mHandler.removeMessages(MSG_UPDATE);
    }

	/**
	 * Volley may call this first with isImmediate true and a null bitmap on a cache miss, then
	 * again with the loaded image. The first item with the same thumbnail URL takes the bitmap,
	 * and a refresh is queued either way.
	 */
	@Override
    public void onResponse (ImageLoader.ImageContainer response, boolean isImmediate) {
		String	url = response.getRequestUrl();
		for (int i = 0; i < list.size(); i++) {
			String imgUrl = list.get(i).imgUrl;
			if (imgUrl != null && imgUrl.equals(url)) {
				list.get(i).image = response.getBitmap();
				break;
			}
		}
		mHandler.notifyDataSetChanged();
    }

	public View getView (int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.snap_item, null, false);
        } else {
        	v = convertView;
        }
        ImageView iv = v.findViewById(R.id.snapView);
        TextView  tv = v.findViewById(R.id.snapText);

        if (0f == mDefaultTextSize)
        	mDefaultTextSize = tv.getTextSize();
    	// Cells are recycled, so text colour and typeface are reset on every call before the cell
    	// kind is decided.
    	tv.setTextColor(Color.BLACK);
    	tv.setTypeface(null, Typeface.NORMAL);

    	int idxImage = getRealPosition(position);
    	if (-1 == idxImage) {
        	iv.setImageBitmap(emptyBitmap);
        	tv.setText(null);
        } else if (idxImage < -1) {
        	iv.setImageDrawable(null);
        	tv.setText(null);
        	// Only the first cell of each separator row gets a heading, and only if its group has
        	// items; the other separator cells stay blank.
        	switch (idxImage) {
        	case -2: if (inetItemCount > 0) tv.setText(mContext.getString(R.string.group_internet)); break;
        	case -4: if (list.size() > inetItemCount + systemItemCount) tv.setText(mContext.getString(R.string.group_local)); break;
        	}
        	tv.setTypeface(null, Typeface.BOLD);
        	tv.setTextColor(0xff3030a0);
        } else {
	        item curItem = list.get(idxImage);

	        Bitmap img = curItem.image;
        	if (img != null) {
        		iv.setImageBitmap(img);
        	} else {
				iv.setImageBitmap(dummyBitmap);
	        }

	        // Names are shown without their last four characters, which drops a .s64 extension;
	        // the user save slot gets a fixed label instead.
	        String text = curItem.url;
	        if (text.equals(StartActivity.USER_SNAPSHOT_FILE)) {
	        	tv.setText (R.string.save_state);
	        } else {
	        	text = text.substring(0, text.length() - 4);
		        tv.setText(text);
	        }

	        // System items stand out by their text colour.
	        if (idxImage < systemItemCount)
	        	tv.setTextColor(0xffa03030);
        }
        return v;
    }
}
