/*
 * Converts queue entries to and from UTF-8 JSON bytes for the tape file queue, using
 * android.util's JsonReader and JsonWriter. An entry is written as an object with an optional
 * eventReport, which holds a resource string and a flat fields object, and an optional what naming
 * the EventType; holder fields that are null are left out. Reading walks the same shape by key
 * name, so key order does not matter, and unknown or null-valued keys are skipped, leaving their
 * fields null.
 */
package org.dratevan.eventtracker;

import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import org.dratevan.eventtracker.EventTrackerService.EventReportHolder;
import org.dratevan.eventtracker.EventTrackerService.EventType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonConverter implements FileObjectQueue.Converter<EventReportHolder> {

    static final Logger logger=  LoggerFactory.getLogger(GsonConverter.class);

    /**
     * An IOException while parsing is logged, and null is returned in place of a holder.
     */
    @Override
    public EventReportHolder from(byte[] bytes) {
        InputStream inputStream = new ByteArrayInputStream(bytes);
        EventReportHolder holder = null;
        try {
            holder = readJsonStream(inputStream);
        } catch (IOException ex) {
            logger.error("Error reading JSON", ex);
        }
        return holder;
    }

    @Override
    public void toStream(EventReportHolder object, OutputStream bytes) throws IOException {
        writeJsonStream(bytes, object);
    }

    /**
     * The reader is closed even when parsing throws, which also closes the byte stream passed in
     * by from.
     */
    public EventReportHolder readJsonStream(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readEventReportHolder(reader);
        } finally {
            reader.close();
        }
    }

    public EventReportHolder readEventReportHolder(JsonReader reader) throws IOException {
        // Both fields start null, and keys missing from the JSON leave them null.
        EventReportHolder eventReportHolder = new EventReportHolder();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A what or eventReport whose value is null goes to skipValue, so the field stays
            // null.
            if (name.equals("what") && reader.peek() != JsonToken.NULL) {
                String eventTypeString = reader.nextString();

                // Throws if the stored value is not a member of this build's EventType;
                // the exception is left to propagate.
                eventReportHolder.what = EventType.valueOf(eventTypeString);

            } else if (name.equals("eventReport") && reader.peek() != JsonToken.NULL) {
                eventReportHolder.eventReport = readEventReport(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return eventReportHolder;
    }

    private EventReport readEventReport(JsonReader reader) throws IOException {
        // The resource starts as the empty string and keeps that value when the JSON has no
        // resource key or a null one.
        EventReport eventReport = new EventReport("");
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("resource") && reader.peek() != JsonToken.NULL) {
                String resource = reader.nextString();
                eventReport.setResource(resource);
            } else if (name.equals("fields") && reader.peek() != JsonToken.NULL) {

                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    JsonToken type = reader.peek();

                    // Each value becomes a String, Long, Double or Boolean; nulls, arrays and
                    // nested objects are skipped, so their keys are dropped.
                    if(type == JsonToken.STRING)
                    {
                        String value = reader.nextString();
                        eventReport.add(key, value);
                    }
                    else if(type == JsonToken.NUMBER)
                    {
                        // 42 is read as a Long. A decimal point or exponent, as in 2.5 or 3.0,
                        // marks a Double, and so does a whole number beyond the range of a Long.
                        String text = reader.nextString();
                        if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0)
                        {
                            double value = Double.parseDouble(text);
                            eventReport.add(key, value);
                        }
                        else
                        {
                            try
                            {
                                long value = Long.parseLong(text);
                                eventReport.add(key, value);
                            }
                            catch (NumberFormatException NFE)
                            {
                                // For example, 9223372036854775808 is one past Long.MAX_VALUE, so
                                // parseLong fails and the value is stored as the Double
                                // 9.223372036854776E18.
                                double value = Double.parseDouble(text);
                                eventReport.add(key, value);
                            }
                        }
                    }
                    else if(type == JsonToken.BOOLEAN)
                    {
                        boolean value = reader.nextBoolean();
                        eventReport.add(key, value);
                    }
                    else
                    {
                        reader.skipValue();
                    }
                }

                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return eventReport;
    }

    /**
     * Closing the writer flushes the bytes buffered in the OutputStreamWriter into out and also
     * closes out.
     */
    public void writeJsonStream(OutputStream out, EventReportHolder eventReportHolder) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        writeEventReportHolder(writer, eventReportHolder);
        writer.close();
    }

    private void writeEventReportHolder(JsonWriter writer, EventReportHolder eventReportHolder) throws IOException {

        writer.beginObject();

        // eventReport is written before what, but the reader matches keys by name, so the order
        // does not matter when reading.
        if (eventReportHolder.eventReport != null) {
            writer.name("eventReport");
            writeEventReport(writer, eventReportHolder.eventReport);
        }

        if (eventReportHolder.what != null) {
            writer.name("what");
            writer.value(eventReportHolder.what.toString());
        }

        writer.endObject();
    }

    private void writeEventReport(JsonWriter writer, EventReport eventReport) throws IOException {
        writer.beginObject();
        writer.name("resource");
        writer.value(eventReport.getResource());
        // fields is always written as an object, and it is empty when the report holds no fields.
        writer.name("fields");

        writer.beginObject();
        for (Map.Entry<String, Object> entry : eventReport.getFields().entrySet()) {
            writer.name(entry.getKey());

            Object valueObject = entry.getValue();

            // Only String, Long, Double and Boolean survive the round trip. Any other type, such
            // as Integer, and a NaN or infinite Double, is written as null and its key is dropped
            // on read.
            if(valueObject instanceof String)
            {
                writer.value((String)valueObject);
            }
            else if (valueObject instanceof Long)
            {
                writer.value((Long) valueObject);
            }
            else if(valueObject instanceof Double && !((Double) valueObject).isNaN()
                    && !((Double) valueObject).isInfinite())
            {
                writer.value((Double) valueObject);
            }
            else if(valueObject instanceof Boolean)
            {
                writer.value((boolean) valueObject);
            }
            else
            {
                writer.nullValue();
            }
        }
        writer.endObject();

        writer.endObject();
    }
}
