/*
 * Holds a calendar event attached to a message, built either from a content row or from raw bytes.
 * With a URI, the first row's columns go through per-key wrappers into an ical4j VEvent, and its
 * text and title are filled at once. With bytes, parsing waits until getPropertiesList or getTitle
 * asks for it. Then the bytes are wrapped in VCALENDAR lines and parsed, and the recognised
 * properties become labelled VCalAppointment rows.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.vcal.GoogleVEventWrapper;
import com.tm.mms.TeleMessageClientApp.data.vcal.VCalAppointment;
import com.tm.mms.TeleMessageClientApp.drm.DrmException;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.RRule;

public class VCalModel extends MediaModel {
    /**
     * Each key, in this order, is handed to GoogleVEventWrapper to add its property from the
     * cursor row.
     */
    private static String[] keys = new String[]{"organizer", "rrule",
            "summary", "description", "location",
            "dtstart", "dtend"};

    private VEvent _vEvent;
    private ArrayList<VCalAppointment> _propertiesList;
    private String _data;
    private String _title;

    public VCalModel(Context context, Uri uri) throws MmsException {
        this(context, null, uri);
    }

    /**
     * The cursor must already sit on a row. A DTSTAMP is appended after all wrappers have run, so
     * it always follows the wrapped properties.
     */
    public VEvent resolve(Cursor cursor) {

        PropertyList properties = new PropertyList();
        GoogleVEventWrapper factory = GoogleVEventWrapper.getInstance();

        for (String key : keys) {
            GoogleVEventWrapper.IGoogleWrapper wrapper = factory.getGoogleWrapper(key);
            wrapper.wrap(properties, cursor);
        }

        VEvent vEvent = new VEvent(properties);
        vEvent.getProperties().add(new DtStamp());

        Log.d("Mms/media", "VEvent resolved from cursor");

        return vEvent;
    }

    public String getVCalData() {
        return _data;
    }

    /**
     * Built once on first call; later calls return the same list, even when it came out empty.
     */
    public ArrayList<VCalAppointment> getPropertiesList() {
        if (_propertiesList == null)
            setPropertiesList();

        return _propertiesList;
    }

    /**
     * Reads the row immediately, unlike the byte constructor, which defers parsing.
     */
    public VCalModel(Context context, String contentType, Uri uri)
            throws MmsException {
        super(context, "vcal", contentType, uri);
        initModelFromUri(uri);
    }

    public VCalModel(Context context, String contentType,
                     String src, byte[] data) {
        // A null payload becomes an empty array, so getData later yields empty text rather than
        // null.
        super(context, "vcal", contentType, src, data != null ? data
                : new byte[0]);
    }

    @Override
    public void handleEvent(Event event) {
    }

    /**
     * Only the first row is used. With no row, _vEvent stays null and a later property pass falls
     * back to parsing getData(). The source path and content type are set whether or not a row was
     * found.
     */
    private void initModelFromUri(Uri uri) {

        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                uri, null, null, null, null);

        try {
            if ((cursor != null) && (cursor.moveToNext())) {

                _title = cursor.getString(cursor.getColumnIndex("title"));
                _vEvent = resolve(cursor);
                _data = _vEvent.toString();
            }

            mSrc = uri.getPath();
            try {
                // The fixed name "x.ics" gives the extension "ics" for the MIME lookup. A failed
                // or empty lookup falls through to "text/calendar" below.
                String extension = MimeTypeMap.getFileExtensionFromUrl("x.ics");
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mContentType = mime.getMimeTypeFromExtension(extension);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(mContentType)) {
                mContentType = "text/calendar";
            }

        } finally {
            // Closed in finally, so the cursor is released even if resolve throws.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Each recognised property is paired with a localized label. DTSTART and DTEND values are
     * reformatted with toLocaleString, and RRULE shows only its frequency, for example WEEKLY for
     * a weekly rule. Properties outside this set, such as DTSTAMP, set labled to false and are
     * left out.
     */
    private void setPropertiesList() {
        if (_propertiesList == null) {
            _propertiesList = new ArrayList<VCalAppointment>();

            if (_vEvent == null)
                setContactInfo();

            if (_vEvent != null) {
                final PropertyList properties = _vEvent.getProperties();
                Iterator<?> iterRow = properties.iterator();

                while (iterRow.hasNext()) {
                    boolean labled = true;
                    Property currProperty = (Property) iterRow.next();
                    String key = currProperty.getName();
                    String val = currProperty.getValue();
                    if (key.equals(Property.DTEND)) {
                        key = mContext.getString(R.string.vcal_date_end);
                        DtEnd dateEnd = (DtEnd) currProperty;
                        val = dateEnd.getDate().toLocaleString();
                    } else if (key.equals(Property.DTSTART)) {
                        key = mContext.getString(R.string.vcal_date_start);
                        DtStart dateStart = (DtStart) currProperty;
                        val = dateStart.getDate().toLocaleString();
                    } else if (key.equals(Property.DESCRIPTION)) {
                        key = mContext.getString(R.string.vcal_description);
                    } else if (key.equals(Property.LOCATION)) {
                        key = mContext.getString(R.string.vcal_location);
                    } else if (key.equals(Property.ORGANIZER)) {
                        key = mContext.getString(R.string.vcal_organizer);
                    } else if (key.equals(Property.SUMMARY)) {
                        key = mContext.getString(R.string.vcal_summary);
                        // Overwrites any title taken from the cursor's title column.
                        _title = currProperty.getValue();
                    } else if (key.equals(Property.RRULE)) {
                        RRule rule = (RRule) currProperty;
                        val = rule.getRecur().getFrequency();
                        key = mContext.getString(R.string.vcal_rrepeat);
                    } else
                        labled = false;
                    if (labled) {
                        VCalAppointment contactInfo = new VCalAppointment(
                                currProperty.getName(), key, val);
                        _propertiesList.add(contactInfo);
                    }
                }
            }
        }
    }

    /**
     * The bytes are decoded with the platform default charset. They are expected to hold only the
     * VEVENT lines, so the calendar envelope is added before parsing. _data is set even when
     * parsing fails. On failure _vEvent stays null and the property list stays empty.
     */
    private void setContactInfo() {
        if (_vEvent == null) {
            try {
                byte[] binaryData = getData();
                if (binaryData != null) {
                    _data = new String(binaryData);
                    String fullData = "BEGIN:VCALENDAR\r\n";
                    fullData += _data;
                    fullData += "END:VCALENDAR";
                    CalendarBuilder builder = new CalendarBuilder();
                    try {
                        StringReader sin = new StringReader(fullData);
                        Calendar calendar = builder.build(sin);
                        // Takes the first component and assumes it is a VEvent; any other type
                        // throws and is caught below.
                        _vEvent = (VEvent) (calendar.getComponents()).get(0);
                        calendar.toString();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (DrmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null title triggers the property pass, which sets it only if a SUMMARY exists. Later calls
     * don't retry, because the list then already exists.
     */
    public String getTitle() {
        if (_title == null) {
            setPropertiesList();
        }

        return _title;
    }
}
