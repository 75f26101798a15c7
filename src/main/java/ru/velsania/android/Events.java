/*
 * Loads a camera's events from APIClient on a background thread and indexes them for a timeline
 * view. run first pages back through the history and then polls for newer events about once a
 * minute; each batch goes through updateEvents, which files events into hour buckets and
 * ten-minute pieces keyed by formatted local time. The UI side reads those maps through getEvents
 * and getPrevEvent, and one lock keeps both sides apart. After a non-empty batch is merged, the
 * timeline is told on the UI thread to refresh.
 */
package ru.velsania.android;

import android.app.Activity;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Events extends Thread {

	/**
	 * Times and durations are in milliseconds; updateEvents multiplies the server's seconds by
	 * 1000.
	 */
	public class Event {
		public long ID;
		public long Time;
		public long Duration;
		public long EventSubjectID;
		
		public Event() {};
		public Event(Event e) {
	        this.ID = e.ID;
	        this.Time = e.Time;
	        this.Duration = e.Duration;
	        this.EventSubjectID = e.EventSubjectID;
		}

	}
	
	/**
	 * Keyed by hourFormat text; a lasting event appears as the same whole Event object in each
	 * hour bucket its duration reaches.
	 */
	private HashMap<String, ArrayList<Event>> hourEvents = new HashMap<String, ArrayList<Event>>();
	/**
	 * Keyed by minuteFormat text; holds separate pieces of at most ten minutes, each under the
	 * minute it starts in.
	 */
	private HashMap<String, ArrayList<Event>> minuteEvents = new HashMap<String, ArrayList<Event>>();

	private Activity parentActivity = null;
	
	/**
	 * Used by the loader thread and by readers; every format call happens under lock, which
	 * SimpleDateFormat needs since it is not thread-safe.
	 */
	SimpleDateFormat hourFormat = null;
	SimpleDateFormat minuteFormat = null;
	
	private final Object lock = new Object();
	
	private int cameraID;
	private TimelineView timeline;
	
	private Date lowerDate = null;
	
	public Events(Activity parentActivity, TimelineView timeline, int cameraID, int timeZoneOffset) {
		this.parentActivity = parentActivity;
		this.timeline = timeline;
		this.cameraID = cameraID;

		// Without a zone from APIClient both formats use the device's default zone, and bucket
		// keys follow that zone.
		hourFormat = new SimpleDateFormat("yyyyMMddHH");
		minuteFormat = new SimpleDateFormat("yyyyMMddHHmm");

		TimeZone tz = APIClient.getTimeZoneByOffset(timeZoneOffset);
		if (tz != null) {
			hourFormat.setTimeZone(tz);
			minuteFormat.setTimeZone(tz);
		}
	}
	
	@Override
	public void run() {
		int limit = 100;
		long lastEventID = -1;
		long firstEventID = 0;
		JSONArray events;

		// Pages backwards: each request asks up to the ID just below the last element received, so
		// a batch of IDs 500 down to 401 leads to a request with toID 400. firstEventID keeps the
		// first element of the first batch for polling. An empty or null batch ends paging.
		while (!isInterrupted()) {
			events = updateEvents(cameraID, 0, lastEventID, limit);

			if (events == null || events.length() == 0) {
				break;
			} else {
				try {
					lastEventID = events.getJSONObject(events.length() - 1).getLong("ID") - 1;
					if (firstEventID == 0) {
						firstEventID = events.getJSONObject(0).getLong("ID");
					}

					lowerDate = new Date(events.getJSONObject(0).getLong("Time") * 1000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Polls from the newest known ID; any stored copy of the batch's last event is dropped in
		// updateEvents before the batch is merged.
		while (!isInterrupted()) {
			events = updateEvents(cameraID, firstEventID, -1, limit);
			if (events != null && events.length() > 0) {
				try {
					firstEventID = events.getJSONObject(0).getLong("ID");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Waits 60 seconds as six 10-second sleeps, so an interrupt is noticed between them.
			for (int i = 0 ; i < 6 ; i++) {
				if (isInterrupted()) {
					break;
				}
				
				try {
					sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// sleep clears the interrupt flag when it throws, so it is set again here for
					// the loop checks to see it and end the thread.
					interrupt();
				}
			}
		}
	}

	/**
	 * fromID == 0 marks a backward page, whose events are appended at the older end of each list;
	 * otherwise it is a poll, whose events go to the front. Returns the raw batch so run can page
	 * on, and returns before notifying the timeline when the batch is null or empty.
	 */
	protected JSONArray updateEvents(int cameraID, long fromID, long toID, int limit) {
		JSONArray events = APIClient.getEvents(cameraID, null, toID, null, fromID, limit, true, null);
		
		Log.d("", "updateEvents: events=" + ((events != null) ? Integer.valueOf(events.length()) : "null"));
		if (events == null || events.length() == 0) {
			return events;
		}
		
		Date newEventsMinDate = null;
		
		synchronized (lock) {

			try {
				newEventsMinDate = new Date(events.getJSONObject(events.length() - 1).getLong("Time") * 1000);
				
				// drop stored entries of the boundary event, it is part of the new batch again
				long minID = events.getJSONObject(events.length() - 1).getLong("ID");
				
				for (String dateString : hourEvents.keySet()) {
					ArrayList<Event> list = hourEvents.get(dateString);
					ArrayList<Event> toRemoveEvents = new ArrayList<Event>();
					// Matches are collected first and removed afterwards so the index scan is not
					// shifted; remove(Object) matches by identity, since Event does not override
					// equals.
					for (int i = 0 ; i < list.size() ; i++) {
						if (list.get(i).ID == minID) {
							toRemoveEvents.add(list.get(i));
						}
					}
					for (int i = 0 ; i < toRemoveEvents.size() ; i++) {
						list.remove(toRemoveEvents.get(i));
					}
				}
				
				for (String dateString : minuteEvents.keySet()) {
					ArrayList<Event> list = minuteEvents.get(dateString);
					ArrayList<Event> toRemoveEvents = new ArrayList<Event>();
					for (int i = 0 ; i < list.size() ; i++) {
						if (list.get(i).ID == minID) {
							toRemoveEvents.add(list.get(i));
						}
					}
					for (int i = 0 ; i < toRemoveEvents.size() ; i++) {
						list.remove(toRemoveEvents.get(i));
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			for (int i = 0 ; i < events.length() ; i++) {
				try {
					// A polled batch is merged oldest first, so the front inserts below keep it newest first.
					JSONObject event = events.getJSONObject(fromID == 0 ? i : events.length() - 1 - i);

					// hour
					Event jsonEvent = new Event();
					jsonEvent.ID = event.getLong("ID");
					jsonEvent.Time = event.getLong("Time") * 1000;
					jsonEvent.Duration = event.getLong("Duration") * 1000;
					jsonEvent.EventSubjectID = event.getLong("EventSubjectID");

					Date d = new Date(jsonEvent.Time);

					// Hours rounded up, at least one: 9,000,000 ms (2.5 h) gives 2 + 1 = 3, and a
					// zero duration still gets one bucket.
					int hours = (int)(jsonEvent.Duration / (60 * 60 * 1000)) + (jsonEvent.Duration % (60 * 60 * 1000) > 0 ? 1 : 0);
					if (hours == 0) {
						hours = 1;
					}
					
					// Bucket j is keyed by the hour of start plus j hours. The count follows
					// duration only: an event starting at 10:50 and lasting 20 minutes lands in
					// hour 10 alone.
					for (int j = hours - 1 ; j >= 0 ; j--) {

						Event bucketEvent = new Event();
						bucketEvent.ID = jsonEvent.ID;
						// The last piece gets the remainder, but in this loop only the piece's
						// Time is used, to pick the key.
						bucketEvent.Duration = (j == (hours - 1)) ? (jsonEvent.Duration - (long)(j * 60 * 60 * 1000)) : (long)(60 * 60 * 1000);
						bucketEvent.Time = jsonEvent.Time + (long)((j) * 60 * 60 * 1000);
						bucketEvent.EventSubjectID = jsonEvent.EventSubjectID;

						ArrayList<Event> dList = null;
						String dString = null;
						dString = hourFormat.format(new Date(bucketEvent.Time));
						if (hourEvents.containsKey(dString)) {
							dList = hourEvents.get(dString);
						} else {
							dList = new ArrayList<Event>();
							hourEvents.put(dString, dList);
						}

						// the hour buckets keep the whole event
						if (fromID == 0) {
							dList.add(jsonEvent);
						} else {
							dList.add(0, jsonEvent);
						}
					}

					// minute
					int minutes = (int)(jsonEvent.Duration / (10 * 60 * 1000)) + (jsonEvent.Duration % (10 * 60 * 1000) > 0 ? 1 : 0);
					if (minutes == 0) {
						minutes = 1;
					}

					// Ten-minute pieces, rounded up: 1,500,000 ms (25 min) gives 3 pieces starting
					// at +0, +10 and +20 minutes and lasting 600,000, 600,000 and 300,000 ms.
					for (int j = minutes - 1 ; j >= 0 ; j--) {

						Event bucketEvent = new Event();
						bucketEvent.ID = jsonEvent.ID;
						bucketEvent.Duration = (j == (minutes - 1)) ? (jsonEvent.Duration - (long)(j * 10 * 60 * 1000)) : (long)(10 * 60 * 1000);
						bucketEvent.Time = jsonEvent.Time + (long)((j) * 10 * 60 * 1000);
						bucketEvent.EventSubjectID = jsonEvent.EventSubjectID;

						ArrayList<Event> dList = null;
						String dString = null;
						dString = minuteFormat.format(new Date(bucketEvent.Time));
						if (minuteEvents.containsKey(dString)) {
							dList = minuteEvents.get(dString);
						} else {
							dList = new ArrayList<Event>();
							minuteEvents.put(dString, dList);
						}


						// getEvents scans each list from its end and stops at the first piece past
						// the range, so it relies on the newest-first order these inserts keep.
						if (fromID == 0) {
							dList.add(bucketEvent);
						} else {
							dList.add(0, bucketEvent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} // synchronized

		// Runs after the lock is released, so the posted refresh can read through getEvents
		// without waiting on this thread.
		onEventsUpdated();
		
		return events;
	}

	protected void onEventsUpdated() {
		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timeline.onEventsUpdated();
			}
		});
	}

	/**
	 * Walks keys from two hours before rangeMinDate to one period past rangeMaxDate. Within a
	 * bucket it goes oldest first, skips ID 0, stops at the first event starting after the range,
	 * and keeps events ending at or after its start. Hour example: a range from 12:30 to 13:10
	 * visits 10:30, 11:30, 12:30 and 13:30, so hours 10 to 13. In hour mode a long event can be
	 * added once per bucket it sits in.
	 */
	public ArrayList<Event> getEvents(Date rangeMinDate, Date rangeMaxDate, String group) {
		long millisInSecond = 1000;

		// an hour period
		long period = 3600;
		SimpleDateFormat dateFormat = hourFormat;
		HashMap<String, ArrayList<Event>> eventsList = hourEvents;

		// a minute period
		if ("minute".equals(group)) {
			period = 60;
			dateFormat = minuteFormat;
			eventsList = minuteEvents;
		}
		
		ArrayList<Event> result = new ArrayList<Event>();
		Date minDate = new Date(rangeMinDate.getTime() - 1000 * 60 * 60 * 2);
		synchronized (lock) {
			while (minDate.getTime() <= (rangeMaxDate.getTime() + millisInSecond * period)) {
				String dString = dateFormat.format(minDate);
				if (eventsList.containsKey(dString)) {
					ArrayList<Event> dList = eventsList.get(dString);

					for (int i = dList.size() - 1 ; i >= 0 ; i--) {
						Event e = dList.get(i); 
						if (e.ID == 0) {
							continue;
						}
						if (e.Time > rangeMaxDate.getTime()) {
							break;
						}
						if ((e.Time + e.Duration) >= rangeMinDate.getTime()) {
							result.add(e);
						}
					}
				}

				minDate.setTime(minDate.getTime() + millisInSecond * period);
			}
		}
		
		return result;
	}

	/**
	 * Steps hour by hour from startDate: with reverseDir, backwards to the first event ending
	 * before startTime, taking the newest start in a bucket first; otherwise forwards to the first
	 * event starting after it, taking the oldest start first. Returns null after a week (168
	 * steps), after as many non-empty buckets as the map holds, or at once when the map is empty.
	 * The caller's startDate is moved by setTime.
	 */
	public Event getPrevEvent(Date startDate, boolean reverseDir) {
		long startTime = startDate.getTime();
		
		Event prevEvent = null;

		SimpleDateFormat dateFormat = hourFormat;
		HashMap<String, ArrayList<Event>> eventsList = hourEvents;

		int bucketsSeen = 0;
		synchronized (lock) {
			while (bucketsSeen < eventsList.size()) {
				String startDateString = dateFormat.format(startDate);
				if (eventsList.containsKey(startDateString)) {
					bucketsSeen++;

					ArrayList<Event> events = eventsList.get(startDateString);

					for (int i = 0 ; i < events.size() ; i++) {
						if (reverseDir) {
							Event event = events.get(i);
							if (event.ID > 0 && event.Time + event.Duration < startTime) {
								prevEvent = event;
							}
						} else {
							Event event = events.get(events.size() - i - 1);
							if (event.ID > 0 && event.Time > startTime) {
								prevEvent = event;
							}
						}
						if (prevEvent != null) {
							break;
						}
					}

				}
				
				if (prevEvent != null) {
					break;
				}

				// search at most one week away from the start
				if (reverseDir) {
					startDate.setTime(startDate.getTime() - 1000 * 3600);
					if (startDate.getTime() < (startTime - 1000 * 60 * 60 * 24 * 7)) {
						break;
					}
				} else {
					startDate.setTime(startDate.getTime() + 1000 * 3600);
					if (startDate.getTime() > (startTime + 1000 * 60 * 60 * 24 * 7)) {
						break;
					}
				}
			}
		} // synchronized

		return prevEvent;
	}
	
	/**
	 * Gives the day number without a leading zero, a space and the month's string resource, so day
	 * 5 of month 3 yields "5 " plus R.string.of_march. Without a zone from APIClient the device
	 * zone is used. Any exception is swallowed and the text built so far is returned; a null
	 * CameraScrollviewActivity.thisActivity, for example, yields just "5 ".
	 */
	public static String getVerboseDay(Date d, int timeZoneOffset) {
		String result = "";
		
		try {
			SimpleDateFormat dayF = new SimpleDateFormat("d");
			TimeZone tz = APIClient.getTimeZoneByOffset(timeZoneOffset);
			if (tz != null) {
				dayF.setTimeZone(tz);
			}
			result = dayF.format(d);
			
			SimpleDateFormat monthF = new SimpleDateFormat("M");
			if (tz != null) {
				monthF.setTimeZone(tz);
			}
			Integer month = Integer.parseInt(monthF.format(d));
			result += " ";
			switch (month) {
			case 1:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_january);
				break;
			case 2:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_february);
				break;
			case 3:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_march);
				break;
			case 4:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_april);
				break;
			case 5:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_may);
				break;
			case 6:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_june);
				break;
			case 7:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_july);
				break;
			case 8:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_august);
				break;
			case 9:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_september);
				break;
			case 10:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_october);
				break;
			case 11:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_november);
				break;
			case 12:
				result += CameraScrollviewActivity.thisActivity.getResources().getString(R.string.of_december);
				break;
			}
			
			return result;
		} catch (Exception e) {
		}
		
		return result;
	}

}
