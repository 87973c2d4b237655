/*
 * Reads XML documents from an InputStream and turns them into service areas, stations, lines,
 * vehicles, transfer plans, map coordinates or advert maps, each static method running its own
 * XmlPullParser. The list parsers share one pattern: the result list is created on START_DOCUMENT,
 * a new object is filled from the attributes of an item start tag, and that object is appended
 * when the matching item end tag arrives. The methods share no state, so they can be called in any
 * order. The list parsers read on to END_DOCUMENT, while parseVersion stops at the first root tag.
 * A missing required attribute or a malformed number escapes as an unchecked exception from the
 * parse call rather than skipping the entry.
 */
package com.cymeto.bus.utils;

import android.util.Xml;

import com.baidu.mapapi.model.LatLng;
import com.cymeto.bus.bean.Line;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.bean.Transfer;
import com.cymeto.bus.bean.Vehicle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A holder for stateless static parse methods with no fields; each call creates its own parser, so
 * one stream is never shared between methods.
 */
public class XmlParse {
    /**
     * 获取系统XML文件版本
     */
    public static String parseVersion(InputStream is) throws XmlPullParserException, IOException {
        // Stays null when the stream ends without any tag named root.
        String version = null;
        XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
        parser.setInput(is, null); // 设置输入流，编码自动检测
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // The literal comes first because getName returns null for non-tag events such as
            // START_DOCUMENT or text, and that would otherwise throw. The method returns on the
            // first root tag, leaving the rest of the stream unread.
            if ("root".equals(parser.getName())) {
                version = parser.getAttributeValue(null, "version");
                return version;
            }
            eventType = parser.next();
        }
        return version;
    }

    /**
     * 获取服务地区信息
     */
    public static List<ServiceADD> parseServiceADD(InputStream is) throws XmlPullParserException, IOException {
        // Null until the START_DOCUMENT event. After setInput the parser reports START_DOCUMENT
        // first, so the list exists before any item is handled.
        List<ServiceADD> adds = null;
        ServiceADD add = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null); // 设置输入流，编码自动检测
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    adds = new ArrayList<ServiceADD>();
                    break;
                case XmlPullParser.START_TAG:
                    // cid, city_code, city_lat and city_lng are required. If one is absent,
                    // getAttributeValue yields null and the parse call throws, ending the whole
                    // parse.
                    if ("item".equals(parser.getName())) {
                        add = new ServiceADD();
                        add.setName(parser.getAttributeValue(null, "city_name"));
                        add.setWs(parser.getAttributeValue(null, "ws"));
                        add.setStrsvr(parser.getAttributeValue(null, "strsvr"));
                        add.setId(Integer.parseInt(parser.getAttributeValue(null, "cid")));
                        add.setArea(parser.getAttributeValue(null, "city"));
                        add.setBusplay_addr(parser.getAttributeValue(null, "busplay_addr"));
                        add.setCode(Integer.parseInt(parser.getAttributeValue(null, "city_code")));
                        add.setCity_lat(Float.parseFloat(parser.getAttributeValue(null, "city_lat")));
                        add.setCity_lng(Float.parseFloat(parser.getAttributeValue(null, "city_lng")));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName())) {
                        // Appends the object built at the matching start tag. Because adding waits
                        // for the end tag, an item whose element never closes is not in the list.
                        adds.add(add);
                    }
                    break;
            }
            eventType = parser.next();
        }
        return adds;
    }

    /**
     * 获取站点信息数据
     */
    public static List<Station> parseStation(InputStream is) throws XmlPullParserException, IOException {
        List<Station> stations = null;
        Station station = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null); // 设置输入流，编码自动检测
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    stations = new ArrayList<Station>();
                    break;
                case XmlPullParser.START_TAG:
                    // Only item elements are read; the names of enclosing elements are ignored, so
                    // the list is the same whatever wraps the items.
                    if ("item".equals(parser.getName())) {
                        station = new Station();
                        station.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));
                        station.setName(parser.getAttributeValue(null, "name"));
                        station.setType(parser.getAttributeValue(null, "type"));
                        // The lat and lng attributes go into the *_true fields of Station, and
                        // both are required.
                        station.setLat_true(Double.parseDouble(parser.getAttributeValue(null, "lat")));
                        station.setLon_true(Double.parseDouble(parser.getAttributeValue(null, "lng")));
                        // distance is optional; when it is absent the Station keeps whatever
                        // default its class gives.
                        String distance = parser.getAttributeValue(null, "distance");
                        if (distance != null) {
                            station.setDistance(Integer.parseInt(distance));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName())) {
                        stations.add(station);
                        // Cleared after appending, so a stray item end tag with no start adds null
                        // instead of repeating the previous station.
                        station = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return stations;
    }

    /**
     * 解析线路信息成为list
     *
     * @param is 线路信息的XML流
     * @return List<Line>，线路列表
     */
    public static List<Line> parseLine(InputStream is) throws XmlPullParserException, IOException {
        List<Line> lines = null;
        Line line = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null); // 设置输入流，编码自动检测
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    lines = new ArrayList<Line>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("item".equals(parser.getName())) {
                        line = new Line();
                        line.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));
                        line.setName(parser.getAttributeValue(null, "name"));
                        // 获取上行和下行时间
                        line.setUpRunTime(parser.getAttributeValue(null, "start_time") + "-" + parser.getAttributeValue(null, "end_time"));
                        line.setDownRunTime(parser.getAttributeValue(null, "start_time_xx") + "-" + parser.getAttributeValue(null, "end_time_xx"));
                        // tick_price is required; a missing or non-numeric value throws and aborts
                        // the list.
                        line.setPrice(Double.parseDouble(parser.getAttributeValue(null, "tick_price")));
                        // Only the exact value "是" sets the flag. Any other value gives false, and
                        // a missing air attribute throws a NullPointerException because equals is
                        // called on null.
                        line.setIsair(parser.getAttributeValue(null, "air").equals("是"));
                        line.setIc_card(parser.getAttributeValue(null, "ic_card"));
                        line.setFromstation(parser.getAttributeValue(null, "fromstation"));
                        line.setTostation(parser.getAttributeValue(null, "tostation"));
                        // station_count, distance and type are optional; each is parsed only when
                        // present, otherwise the Line keeps its default.
                        String stationCount = parser.getAttributeValue(null, "station_count");
                        if (stationCount != null) {
                            line.setStationCount(Integer.parseInt(stationCount));
                        }
                        String distance = parser.getAttributeValue(null, "distance");
                        if (distance != null) {
                            line.setDistance(Integer.parseInt(distance));
                        }
                        String type = parser.getAttributeValue(null, "type");
                        if (type != null) {
                            line.setType(Integer.parseInt(type));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName())) {
                        lines.add(line);
                        line = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return lines;
    }

    /**
     * 解析车辆位置
     */
    public static List<Vehicle> parseVehicle(InputStream is) throws IOException, XmlPullParserException {
        List<Vehicle> vehicles = null;
        Vehicle vehicle = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    vehicles = new ArrayList<Vehicle>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("item".equals(parser.getName())) {
                        vehicle = new Vehicle();
                        // All six attributes (vid, dist, idx, rat, cnt, sp) are required. idx is
                        // stored as the last station passed.
                        vehicle.setId(Integer.parseInt(parser.getAttributeValue(null, "vid")));
                        vehicle.setDistance(Integer.parseInt(parser.getAttributeValue(null, "dist")));
                        vehicle.setLastStation(Integer.parseInt(parser.getAttributeValue(null, "idx")));
                        vehicle.setRat(Float.parseFloat(parser.getAttributeValue(null, "rat")));
                        vehicle.setCount(Integer.parseInt(parser.getAttributeValue(null, "cnt")));
                        vehicle.setSpeed(Float.parseFloat(parser.getAttributeValue(null, "sp")));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName())) {
                        vehicles.add(vehicle);
                        vehicle = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return vehicles;
    }

    /**
     * 解析车辆位置
     */
    public static List<Vehicle> parseVehicleInfo(InputStream is) throws IOException, XmlPullParserException {
        // Reads a different attribute set from parseVehicle: angle, lat, lng and sp fill position
        // and heading, and id, distance and station index are left unset.
        List<Vehicle> vehicles = null;
        Vehicle vehicle = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    vehicles = new ArrayList<Vehicle>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("item".equals(parser.getName())) {
                        vehicle = new Vehicle();
                        // angle must be an integer string; a value such as "45.5" makes
                        // Integer.parseInt throw.
                        vehicle.setAngle(Integer.parseInt(parser.getAttributeValue(null, "angle")));
                        vehicle.setLat(Double.parseDouble(parser.getAttributeValue(null, "lat")));
                        vehicle.setLng(Double.parseDouble(parser.getAttributeValue(null, "lng")));
                        vehicle.setSpeed(Float.parseFloat(parser.getAttributeValue(null, "sp")));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName())) {
                        // Appends the vehicle built at the matching item start tag.
                        vehicles.add(vehicle);
                    }
                    break;
            }
            eventType = parser.next();
        }
        return vehicles;
    }

    /**
     * 解析公交换乘方案
     */
    public static List<Transfer> parserTransfer(InputStream is) throws IOException, XmlPullParserException {
        List<Transfer> transfers = null;
        Transfer transfer = null;
        // Accumulates the line names of the current plan, joined with dashes; it is reset at each
        // root start.
        String plan = "";
        Line item = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    transfers = new ArrayList<Transfer>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("root".equals(parser.getName())) {
                        // Each root start tag begins a new Transfer, and clearing plan keeps names
                        // from the previous plan out of this one.
                        plan = "";
                        transfer = new Transfer();
                        // change_times and stations are required integers.
                        transfer.setTimes(Integer.parseInt(parser.getAttributeValue(null, "change_times")));
                        transfer.setStations(Integer.parseInt(parser.getAttributeValue(null, "stations")));
                    } else if ("item".equals(parser.getName())) {
                        // Each item element is one ride segment, stored as a Line that carries the
                        // boarding and alighting stations and ids.
                        item = new Line();
                        item.setFromstation(parser.getAttributeValue(null, "from_station_name"));
                        String name = parser.getAttributeValue(null, "ride_line_name");
                        // ride_line_name is required, since contains on null throws. The 路 suffix
                        // is added only when missing: "12" becomes "12路", and "K1路" stays
                        // unchanged.
                        if (name.contains("路")) {
                            item.setName(name);
                        } else {
                            item.setName(name + "路");
                        }
                        item.setTostation(parser.getAttributeValue(null, "off_station_name"));
                        item.setStationCount(Integer.parseInt(parser.getAttributeValue(null, "stationcount")));
                        item.setId(Integer.parseInt(parser.getAttributeValue(null, "lineid")));
                        // fromid and endid become the segment's start and end station ids, and
                        // lineid becomes the line id; all three are required.
                        item.setStart_id(Integer.parseInt(parser.getAttributeValue(null, "fromid")));
                        item.setEnd_id(Integer.parseInt(parser.getAttributeValue(null, "endid")));
                        String points = parser.getAttributeValue(null, "points");
                        if (points != null) {
                            // The points string is split on semicolons only, so "a;b;c" gives
                            // three strings and the pieces are not parsed further. When the
                            // attribute is absent, points stay unset.
                            item.setPoints(points.split(";"));
                        }
                        // The first segment name starts the plan and later ones are appended with
                        // an em dash. Two segments "12" and "K1路" give "12路—K1路".
                        if ("".equals(plan)) {
                            plan = item.getName();
                        } else {
                            plan += "—" + item.getName();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName())) {
                        // Requires an item to sit inside a root element: an item before any root
                        // start would find transfer null and throw.
                        transfer.getItems().add(item);
                    } else if ("root".equals(parser.getName())) {
                        // The plan text is set only at the root end tag, after every segment name
                        // has been appended, and the finished Transfer is added then.
                        transfer.setPlan(plan);
                        transfers.add(transfer);
                    }
                    break;
            }
            eventType = parser.next();
        }
        return transfers;
    }

    /**
     * 解析经纬度成为List
     */
    public static List<LatLng> parserLatLng(InputStream is) throws IOException, XmlPullParserException {
        List<LatLng> latLngs = null;
        LatLng latLng = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    latLngs = new ArrayList<LatLng>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("item".equals(parser.getName())) {
                        // Builds a map SDK LatLng with latitude first, then longitude. Both
                        // attributes are required and must parse as doubles.
                        latLng = new LatLng(Double.parseDouble(parser.getAttributeValue(null, "lat")), Double
                                .parseDouble(parser.getAttributeValue(null, "lng")));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName())) {
                        // Appends the coordinate from the matching start tag, so the list order
                        // follows document order.
                        latLngs.add(latLng);
                    }
                    break;
            }
            eventType = parser.next();
        }
        return latLngs;
    }

    /**
     * 获取广告list
     */
    public static List<Map<String, String>> parseAdinfo(InputStream is) throws IOException, XmlPullParserException {
        List<Map<String, String>> adinfos = null;
        Map<String, String> adinfo = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    adinfos = new ArrayList<Map<String, String>>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("item".equals(parser.getName())) {
                        // Each item becomes a map whose keys match the attribute names exactly.
                        // Values stay raw strings and nothing is parsed, so a missing attribute
                        // only stores a null value and never throws.
                        adinfo = new HashMap<String, String>();
                        adinfo.put("adid", parser.getAttributeValue(null, "adid"));
                        adinfo.put("city", parser.getAttributeValue(null, "city"));
                        adinfo.put("title", parser.getAttributeValue(null, "title"));
                        adinfo.put("imagepath", parser.getAttributeValue(null, "imagepath"));
                        adinfo.put("invalid", parser.getAttributeValue(null, "invalid"));
                        adinfo.put("persist", parser.getAttributeValue(null, "persist"));
                        adinfo.put("kind", parser.getAttributeValue(null, "kind"));
                        adinfo.put("place", parser.getAttributeValue(null, "place"));
                        adinfo.put("datefrom", parser.getAttributeValue(null, "datefrom"));
                        adinfo.put("dateend", parser.getAttributeValue(null, "dateend"));
                        adinfo.put("content", parser.getAttributeValue(null, "content"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName())) {
                        // Appends the map for this item, so callers read fields by key, for
                        // example get("imagepath").
                        adinfos.add(adinfo);
                    }
                    break;
            }
            eventType = parser.next();
        }
        return adinfos;
    }
}
