/*
 * Keeps one shared address-search state and talks to a line-based HTTP service to fill it. User
 * input sits in the input fields. Each lookup copies that input into the request fields, builds a
 * URL query and starts a single HttpTask through startRequest. onReady reads the first response
 * line as a result kind and sends the reader to the matching parser, and onResult then records a
 * per-category status. Once an address is parsed, commitRequest copies the request fields into the
 * last fields, and isResolved compares those with the current input. The setters clear everything
 * below the field they change, in the order country, region, place, area, street, house number and
 * route. Recent places and their streets are stored in record 13, and the input mirrors
 * RecordStorage's static settings.
 */
package app.device.ADR;

import app.device.RecordStorage;
import app.device.ScreenManager;
import app.device.IO.ConnectionListener;
import app.device.IO.HttpTask;
import app.device.KRT.SpriteLoader;

import java.util.Vector;

import math.GeoPoint;
import math.ProjectedPoint;

public final class AddressService extends Address implements ConnectionListener {
    private static AddressService instance;
    /**
     * Holds every parsed entry of a multi-part address answer: slot 0 is a copy of this object's
     * own first entry, and the field stays null when the answer has a single entry.
     */
    public Address[] segments;
    private String[] recentNames;
    private int recentCount;
    public int mode;
    public boolean hasResult;
    public boolean hasPois;
    public int maxZoom;
    public int firstZoom;
    public int thirdZoom;
    public int secondZoom;
    public int firstScale;
    public int thirdScale;
    public int secondScale;
    public int level;
    public Address detail;
    private SpriteLoader session;
    public String[] choiceNames;
    public int[] choiceXs;
    public int[] choiceYs;
    /**
     * True only after parseAddress found at least one entry; setAddressStatus turns a success
     * without one into status 99.
     */
    private boolean ready;
    /**
     * Kind of the request in flight, set by startRequest and used to choose the parser and, on
     * failure, the status field in onResult.
     */
    public int pendingKind = 0;
    /**
     * Starts equal to pendingKind and is replaced by the kind on the response's first line, so a
     * street search answered with a full address is handled as kind 30.
     */
    public int resultKind = 0;
    private HttpTask connection;
    public String[] optionNames;
    public String[] optionTexts;
    public int[] optionCodes;
    public int[] optionTypes;
    public String[] placeNames;
    public int[] placeGroups;
    public String[] placeAreas;
    public int[] placeAreaTypes;
    public int[] placeCountries;
    public boolean placeFlag2;
    public String[] placeMunicipalities;
    public int[] placeMunicipalityTypes;
    public boolean placeFlag1;
    public boolean placeFlag4;
    public int[] placeXs;
    public int[] placeYs;
    public ProjectedPoint[] resultPoints;
    public Address[] results;
    public GeoPoint northEast;
    public GeoPoint southWest;
    public HelpEntry category;
    public int categoryId;
    public String query;
    public Address selected;
    public Address target;
    public int subcategoryId;
    /**
     * The last fields record the input that produced the current address answer; isResolved
     * compares them with the input fields.
     */
    private String lastPostcode;
    private String lastHouseNumber;
    private String lastPlace;
    private String lastArea;
    private int lastCountry;
    private int lastRegion;
    public String placeQuery;
    private String lastMunicipality;
    private String lastStreetCode;
    private String lastStreet;
    public String streetQuery;
    /**
     * The request fields record the input sent with the lookup in flight, so a response is
     * committed against what was asked and not against later edits.
     */
    private String requestPostcode;
    public String requestHouseNumber;
    private String requestPlace;
    private String requestArea;
    private int requestAreaType;
    private int requestCountry;
    private int requestRegion;
    private String pendingPlaceQuery;
    private String requestMunicipality;
    private int requestMunicipalityType;
    private String requestStreetCode;
    private String requestStreet;
    private String pendingStreetQuery;
    public String inputPostcode;
    public int historyIndex;
    public int inputCountry;
    public String inputHouseNumber;
    public String choiceName;
    public int choiceIndex;
    public String inputPlace;
    public String inputArea;
    public int inputAreaType;
    public int inputPlaceCountry;
    public int inputPlaceRegion;
    public int inputPlaceIndex;
    public String inputMunicipality;
    public int inputMunicipalityType;
    public String inputStreetCode;
    public int inputRegion;
    public String inputStreet;
    public int inputStreetIndex;
    public int streetHistoryIndex;
    /**
     * Each status is -1 while pending or before any answer, 0 on success, 99 for an address answer
     * without an address, 10001 when the session claim fails, or a failure code from the
     * connection.
     */
    public int resolveStatus;
    public int choiceStatus;
    public int optionStatus;
    public int placeStatus;
    public int streetStatus;
    public String[] streetNames;
    public boolean streetFlag2;
    public String[] streetCodes;
    public int[] streetTypes;
    public boolean streetFlag1;
    public boolean streetFlag4;
    public String[] streetAreas;
    public int[] streetGroups;
    /**
     * Row i holds up to 20 recent street names for recentNames[i], packed from index 0 and ended
     * by the first null.
     */
    private String[][] recentItems;

    /**
     * Every status starts at -1 so that isResolved, hasPlaceResult and hasStreetResult report
     * nothing before a first answer. The recent arrays have 21 slots, but the growth checks keep
     * at most 20 entries in use.
     */
    public AddressService() {
        mode = 0;
        placeStatus = -1;
        streetStatus = -1;
        resolveStatus = -1;
        optionStatus = -1;
        choiceStatus = -1;
        recentNames = new String[21];
        recentItems = new String[21][21];
    }

    // Moves the current place to the front of the recent places list.
    private void rememberPlace() {
        if (inputPlace != null && inputPlace.length() != 0) {
            int i;
            for (i = 0; i < recentCount && !recentNames[i].equals(inputPlace); i++) {}
            // A known place keeps its street list; a new place gets an empty row.
            String[] items = i < recentCount ? recentItems[i] : new String[21];
            // Growth stops at 20 places: with recentCount 20, the test 21 < 21 fails and i drops
            // to 19, so the shift overwrites the oldest entry. With recentCount 3 and a new place,
            // i is 3 and the count becomes 4.
            if (i >= recentCount) {
                if (recentCount + 1 < recentNames.length) {
                    recentCount++;
                } else {
                    i--;
                }
            }
            // Shifts entries 0..i-1 down by one, which fills slot i, whether that slot held the
            // same place, the dropped oldest entry or was a fresh slot.
            for (; i > 0; i--) {
                recentNames[i] = recentNames[i - 1];
                recentItems[i] = recentItems[i - 1];
            }
            recentNames[0] = inputPlace;
            recentItems[0] = items;
            saveRecent();
            return;
        }
    }

    // Moves the current street to the front of the current place's recent streets.
    private void rememberStreet() {
        if (inputStreet != null && inputStreet.length() != 0) {
            String[] items;
            // Streets are only remembered for a place already in the recent list, so rememberPlace
            // must run before this for a new place.
            if ((items = findRecentStreets()) == null) {
                return;
            }
            int size;
            for (size = 0; size < items.length && items[size] != null; size++) {}
            int i;
            for (i = 0; i < size && !items[i].equals(inputStreet); i++) {}
            // A new street with 20 stored entries makes i 19, so the last one is dropped; with 5
            // stored entries a new street shifts into slot 5.
            if (i >= size && size + 1 >= items.length) {
                i--;
            }
            for (; i > 0; i--) {
                items[i] = items[i - 1];
            }
            items[0] = inputStreet;
            saveRecent();
            return;
        }
    }

    public final void cancelRequest() {
        // Nulling connection makes onReady and onResult ignore any late callback from the
        // cancelled task, since both compare the task against it.
        if (connection != null) {
            connection.cancel();
        }
        connection = null;
    }

    private void clearPostcode() {
        inputPostcode = null;
    }

    private void clearCountry() {
        inputCountry = 0;
    }

    private void clearHouseNumber() {
        inputHouseNumber = null;
    }

    private void clearSelection() {
        this.inputPlaceIndex = -1;
        this.inputPlace = null;
        this.inputPlaceCountry = 0;
        this.inputPlaceRegion = 0;
        this.inputMunicipality = null;
        this.inputMunicipalityType = 0;
        this.inputArea = null;
        this.inputAreaType = 0;
        this.placeQuery = null;
    }

    /**
     * Clearing lastHouseNumber makes both branches of isResolved false until a new address answer
     * is committed; level 0 and null segments drop any shown route.
     */
    private void clearRoute() {
        this.lastPostcode = null;
        this.lastPlace = null;
        this.lastCountry = 0;
        this.lastRegion = 0;
        this.lastStreet = null;
        this.lastStreetCode = null;
        this.lastHouseNumber = null;
        this.segments = null;
        this.level = 0;
    }

    private void clearRegion() {
        inputRegion = 0;
    }

    private void clearStreet() {
        inputStreetIndex = -1;
        inputStreet = null;
        inputStreetCode = null;
        choiceIndex = -1;
        choiceName = null;
        streetQuery = null;
    }

    public final void requestByPostcode() {
        // new String throws on null, so inputPostcode and inputHouseNumber must be set before this
        // call. Country and region go out as 0 because a postcode lookup does not use them.
        this.requestPostcode = new String(this.inputPostcode);
        this.requestPlace = null;
        this.requestCountry = 0;
        this.requestRegion = 0;
        this.requestStreet = null;
        this.requestStreetCode = null;
        this.requestHouseNumber = new String(this.inputHouseNumber);
        String query = new StringBuffer()
                .append("c=")
                .append(55)
                .append("&apc=")
                .append(HttpTask.urlEncode(this.requestPostcode))
                .append("&ah=")
                .append(HttpTask.urlEncode(this.requestHouseNumber))
                .append("&ac=")
                .append(this.requestCountry)
                .append("&acs=")
                .append(this.requestRegion)
                .toString();
        // Extra session fields are only added in mode 1; resolveSession also stores the session
        // that setAddressStatus and parseAddress use later.
        String sessionFields = this.resolveSession();
        if (sessionFields != null) {
            query = new StringBuffer().append(query).append("&").append(sessionFields).toString();
        }
        this.startRequest("/j2me/J2MEAdres.asp", query, 55);
    }

    public final void requestDetail() {
        this.requestPostcode = null;
        // Every copied input (place, municipality, area, street, street code, house number) must
        // be non-null, or new String throws before any request starts.
        this.requestPlace = new String(this.inputPlace);
        this.requestCountry = this.inputPlaceCountry;
        this.requestRegion = this.inputPlaceRegion;
        this.requestMunicipality = new String(this.inputMunicipality);
        this.requestMunicipalityType = this.inputMunicipalityType;
        this.requestArea = new String(this.inputArea);
        this.requestAreaType = this.inputAreaType;
        this.requestStreet = new String(this.inputStreet);
        this.requestStreetCode = new String(this.inputStreetCode);
        this.requestHouseNumber = new String(this.inputHouseNumber);
        String query = new StringBuffer()
                .append("c=")
                .append(30)
                .append("&as=")
                .append(HttpTask.urlEncode(this.requestStreet))
                .append("&asca=")
                .append(HttpTask.urlEncode(this.requestStreetCode))
                .append("&ap=")
                .append(HttpTask.urlEncode(this.requestPlace))
                .append("&apm=")
                .append(HttpTask.urlEncode(this.inputMunicipality))
                .append("&apmt=")
                .append(this.inputMunicipalityType)
                .append("&apa=")
                .append(HttpTask.urlEncode(this.inputArea))
                .append("&apat=")
                .append(this.inputAreaType)
                .append("&ac=")
                .append(this.requestCountry)
                .append("&acs=")
                .append(this.requestRegion)
                .append("&ah=")
                .append(HttpTask.urlEncode(this.requestHouseNumber))
                .toString();
        String sessionFields = this.resolveSession();
        if (sessionFields != null) {
            query = new StringBuffer().append(query).append("&").append(sessionFields).toString();
        }
        this.startRequest("/j2me/J2MEAdres.asp", query, 30);
    }

    public final void requestInfo(int x, int y, int kind) {
        // Clearing hasResult makes getCurrent return null until parseInfo runs for this request.
        this.hasResult = false;
        this.startRequest("/j2me/J2MEInfo.asp", new StringBuffer().append("x=").append(x).append("&y=").append(y).toString(),
            kind);
    }

    public final void requestPoi() {
        // Old results are cleared at once, so getResultPoints returns null while the search is
        // running. target must be set, because its point gives the search center.
        this.results = null;
        this.hasPois = false;
        this.startRequest("/j2me/J2MEPoi.asp",
            new StringBuffer().append("mc=").append(this.categoryId).append("&sc=").append(this.subcategoryId)
                    .append("&mx=")
                    .append(RecordStorage.corridorKm).append("&x=").append(this.target.point.getLongitude()).append("&y=")
                    .append(this.target.point.getLatitude()).toString(),
            92);
    }

    public final void requestPlaces(String place) {
        this.pendingPlaceQuery = new String(place);
        // Mode 15 sends command 13 and every other mode sends 12. The server's first response line
        // decides which place parser runs.
        int kind = this.mode == 15 ? 13 : 12;
        // Place searches use the chosen country and region, while street and detail requests use
        // the country and region stored with the selected place.
        this.startRequest("/j2me/J2MEAdres.asp", new StringBuffer()
                .append("c=")
                .append(kind)
                .append("&ap=")
                .append(HttpTask.urlEncode(place))
                .append("&ac=")
                .append(this.inputCountry)
                .append("&acs=")
                .append(this.inputRegion)
                .toString(),
            kind);
    }

    public final void requestStreets(String streetName) {
        // The query is kept until parseStreets copies it into streetQuery, so hasStreetResult only
        // matches the text that was actually sent.
        this.pendingStreetQuery = new String(streetName);
        String query = new StringBuffer()
                .append("c=")
                .append(40)
                .append("&as=")
                .append(HttpTask.urlEncode(streetName))
                .append("&ap=")
                .append(HttpTask.urlEncode(this.inputPlace))
                .append("&apm=")
                .append(HttpTask.urlEncode(this.inputMunicipality))
                .append("&apmt=")
                .append(this.inputMunicipalityType)
                .append("&apa=")
                .append(HttpTask.urlEncode(this.inputArea))
                .append("&apat=")
                .append(this.inputAreaType)
                .append("&ac=")
                .append(this.inputPlaceCountry)
                .append("&acs=")
                .append(this.inputPlaceRegion)
                .append("&ah=")
                .append(HttpTask.urlEncode(this.inputHouseNumber))
                .toString();
        String sessionFields = this.resolveSession();
        if (sessionFields != null) {
            query = new StringBuffer().append(query).append("&").append(sessionFields).toString();
        }
        this.startRequest("/j2me/J2MEAdres.asp", query, 22);
    }

    public final void requestPoiByName() {
        this.results = null;
        this.hasPois = false;
        this.startRequest("/j2me/J2MEPoi.asp", new StringBuffer().append("mc=9999&n=")
                .append(this.query == null ? null : HttpTask.urlEncode(this.query)).toString(),
            92);
    }

    private void setPostcodeStatus(int status) {
        // A postcode answer that succeeds is stored as 99; isResolved treats 0 and 99 alike.
        if (status == 0) {
            status = 99;
        }
        this.resolveStatus = status;
    }

    private void setAddressStatus(int status) {
        // In session mode a failed request, or one without an address, releases the session. A
        // successful one must claim it, and a failed claim turns the result into error 10001.
        if (this.mode == 1) {
            if (status != 0 || !this.ready) {
                this.session.release();
            } else if (!this.session.claim(true)) {
                status = 10001;
            }
        }
        if (status == 0 && !this.ready) {
            status = 99;
        }
        this.resolveStatus = status;
    }

    // Merges both stored address lists into the shared history, once.
    public static Vector getHistory() {
        // Everything that modifies history or favorites must clear historyValid, or stale content
        // is returned. The same Vector object is refilled each time, so earlier holders of it see
        // the new content.
        if (RecordStorage.historyValid) {
            return RecordStorage.history;
        }
        Vector recent = RecordStorage.history();
        Vector saved = RecordStorage.favorites();
        int recentSize = recent.size();
        int savedSize = saved.size();
        Vector history = RecordStorage.history;
        history.removeAllElements();
        history.ensureCapacity(recentSize + savedSize);
        // Recent entries come first and favorites after, then Address.sort orders the combined
        // list.
        for (int i = 0; i < recentSize; i++) {
            history.addElement(recent.elementAt(i));
        }
        for (int i = 0; i < savedSize; i++) {
            history.addElement(saved.elementAt(i));
        }
        Address.sort(history);
        RecordStorage.historyValid = true;
        return RecordStorage.history;
    }

    public static AddressService getInstance() {
        // Settings are loaded before the recent lists, so inputPlace is already restored when the
        // lists are read.
        if (instance == null) {
            instance = new AddressService();
            instance.loadSettings();
            instance.loadRecent();
        }
        return instance;
    }

    private String resolveSession() {
        String fields = null;
        if (mode == 1) {
            session = SpriteLoader.getInstance();
            // setPostcode marks postcode input by setting the place country to 16, and that choice
            // selects the session's postcode fields.
            boolean byPostcode = inputPlaceCountry == 16;
            // Without session fields the service drops to mode 0 for good, so later answers skip
            // the session claim and parse.
            if ((fields = session.getRequestFields(byPostcode)) == null) {
                mode = 0;
            }
        }
        return fields;
    }

    public final Address getCurrent() {
        if (!this.hasResult) {
            return null;
        }
        return this.detail;
    }

    // Four digits followed by two letters select the postcode lookup.
    public static int typeOf(String value) {
        int i = 0;
        // Counts the leading digits. For "1234ab" i stops at 4 and two letters remain, so the
        // result is 55. "1234 AB" leaves three characters and "12345" has five digits, so both
        // return 12, as does an empty string.
        while (i < value.length() && Character.isDigit(value.charAt(i))) {
            i++;
        }
        if (i == 4 && value.length() - i == 2) {
            char first = Character.toUpperCase(value.charAt(i));
            char second = Character.toUpperCase(value.charAt(i + 1));
            if (first >= 'A' && first <= 'Z' && second >= 'A' && second <= 'Z') {
                return 55;
            }
        }
        return 12;
    }

    public final ProjectedPoint[] getResultPoints() {
        if (this.results == null) {
            return null;
        }
        // Built lazily once per result set; parsePois resets the cache so new results get new
        // points.
        if (this.resultPoints == null) {
            this.resultPoints = new ProjectedPoint[this.results.length];
            int i = 0;
            while (i < this.results.length) {
                this.resultPoints[i] = new ProjectedPoint(this.results[i].point);
                i++;
            }
        }
        return this.resultPoints;
    }

    public final String describe(boolean multiline) {
        // A subcategory id of zero or less shows only the category title. For example, multiline
        // gives "title\nsub" and single-line gives "title, sub". category must not be null.
        if (this.subcategoryId <= 0) {
            return this.category.title;
        }
        return multiline
            ? new StringBuffer().append(this.category.title).append("\n").append(this.category.subcategoryTitle(this.subcategoryId)).toString()
            : new StringBuffer().append(this.category.title).append(", ").append(this.category.subcategoryTitle(this.subcategoryId)).toString();
    }

    private String[] findRecentStreets() {
        int i;
        // A linear search by exact place name; returns the live row, so changes to it go straight
        // into the recent list.
        for (i = 0; i < recentCount && !recentNames[i].equals(inputPlace); i++) {}
        if (i >= recentCount) {
            return null;
        }
        return recentItems[i];
    }

    // True when the last answer belongs to the current input.
    public final boolean isResolved() {
        // Any pending or failed status counts as unresolved, even when the inputs still match.
        if (resolveStatus != 0 && resolveStatus != 99) {
            return false;
        }
        // When a postcode is set, only postcode and house number are compared, because
        // requestByPostcode leaves the place and street snapshot null.
        if (inputPostcode != null) {
            if (lastHouseNumber != null && lastHouseNumber.equals(inputHouseNumber) && lastPostcode != null
                    && lastPostcode.equals(inputPostcode)) {
                return true;
            }
            return false;
        }
        // A zero last country or region never matches, so an answer committed without them does
        // not count as resolved.
        if (lastHouseNumber != null && lastHouseNumber.equals(inputHouseNumber) && lastStreet != null
                && lastStreet.equals(inputStreet) && lastStreetCode != null && lastStreetCode.equals(inputStreetCode)
                && lastPlace != null && lastPlace.equals(inputPlace) && lastCountry != 0
                && lastCountry == inputPlaceCountry && lastRegion != 0 && lastRegion == inputPlaceRegion
                && lastMunicipality != null && lastMunicipality.equals(inputMunicipality) && lastArea != null
                && lastArea.equals(inputArea)) {
            return true;
        }
        return false;
    }

    public final boolean hasPlaceResult(String value) {
        // Lets the screen reuse the current place list only when it finished successfully and was
        // fetched for the same text.
        if (placeStatus != 0) {
            return false;
        }
        if (placeQuery != null && placeQuery.equals(value)) {
            return true;
        }
        return false;
    }

    public final boolean hasStreetResult(String value) {
        if (streetStatus != 0) {
            return false;
        }
        if (streetQuery != null && streetQuery.equals(value)) {
            return true;
        }
        return false;
    }

    private void loadRecent() {
        RecordStorage storage;
        // Record layout: the place count, then for each place its name, a street count and that
        // many street names. It matches saveRecent, which writes at most 20 places with 20 streets
        // each.
        if ((storage = new RecordStorage()).openRecord(0, 13, false)) {
            recentCount = storage.readInt();
            for (int i = 0; i < recentCount; i++) {
                // Each row is replaced with a fresh 21-slot array so a previous session's entries
                // cannot remain beyond the stored count.
                recentItems[i] = new String[21];
                String[] items = recentItems[i];
                recentNames[i] = storage.readUtf();
                int size = storage.readInt();
                for (int j = 0; j < size; j++) {
                    items[j] = storage.readUtf();
                }
            }
            storage.commit();
            return;
        }
    }

    private boolean parseAddress(HttpTask task) {
        // Clears per-answer display state before the shared Address fields are overwritten from
        // the response.
        label = null;
        savePrompted = false;
        cachedIndex = -1;
        segments = null;
        kind = task.readLineAsInt(0);
        int total;
        // A count below 1 means no address was found. The object is emptied and marked not ready,
        // but the answer is still committed, so the status becomes 99 rather than a failure.
        if ((total = task.readLineAsInt(0)) < 1) {
            ready = false;
            country = 0;
            region = 0;
            city = "";
            municipality = "";
            municipalityType = 0;
            area = "";
            areaType = 0;
            extraName = "";
            extraType = 0;
            street = "";
            streetCode = "";
            houseNumber = "";
            postcode = "";
            kind = 0;
            extentX = 0;
            extentY = 0;
            point.setCoordinates(0, 0);
        } else {
            ready = true;
            if (!parseAddressEntry(task, this)) {
                return false;
            }
            // The region reported by the server is replaced with the region the user chose.
            region = inputRegion;
            if (total > 1) {
                segments = new Address[total];
                segments[0] = new Address();
                segments[0].copyFrom(this);
                for (int i = 1; i < total; i++) {
                    segments[i] = new Address();
                    if (!parseAddressEntry(task, segments[i])) {
                        return false;
                    }
                }
            }
            // Three scale and zoom pairs follow the entries. For zooms 3, 7 and 5, maxZoom becomes
            // 7 and level 2; when every zoom is 0 or less, level is 0.
            firstScale = task.readLineAsInt(0);
            firstZoom = task.readLineAsInt(0);
            secondScale = task.readLineAsInt(0);
            secondZoom = task.readLineAsInt(0);
            thirdScale = task.readLineAsInt(0);
            thirdZoom = task.readLineAsInt(0);
            maxZoom = firstZoom;
            if (maxZoom < secondZoom) {
                maxZoom = secondZoom;
            }
            if (maxZoom < thirdZoom) {
                maxZoom = thirdZoom;
            }
            level = maxZoom > 0 ? 2 : 0;
            // Session data follows the zoom pairs in mode 1 and must be read in that order; reset
            // clears the earlier data first.
            if (mode == 1) {
                session.reset();
                if (!session.parse(task)) {
                    return false;
                }
            }
        }
        commitRequest();
        return true;
    }

    // Remembers the input that produced the current answer and stores the settings.
    private void commitRequest() {
        // An address can answer a place or street search, and in that case no request snapshot
        // exists yet. It is built here from current input and the parsed street, and new String
        // needs inputPlace, inputMunicipality, inputArea and inputHouseNumber to be non-null.
        if (pendingKind != 30 && pendingKind != 55) {
            inputStreet = new String(street);
            inputStreetCode = new String(streetCode);
            requestPostcode = null;
            requestPlace = new String(inputPlace);
            requestCountry = inputPlaceCountry;
            requestRegion = inputPlaceRegion;
            requestMunicipality = new String(inputMunicipality);
            requestMunicipalityType = inputMunicipalityType;
            requestArea = new String(inputArea);
            requestAreaType = inputAreaType;
            requestStreet = new String(inputStreet);
            requestStreetCode = new String(inputStreetCode);
            requestHouseNumber = new String(inputHouseNumber);
        }
        // Copying the snapshot into the last fields is what makes isResolved true for this input.
        lastPostcode = requestPostcode;
        lastPlace = requestPlace;
        lastCountry = requestCountry;
        lastRegion = requestRegion;
        lastMunicipality = requestMunicipality;
        lastArea = requestArea;
        lastStreet = requestStreet;
        lastStreetCode = requestStreetCode;
        lastHouseNumber = requestHouseNumber;
        // A search that ends on a result screen adopts the text it was started with; for 12 and 13
        // that is the last street search text.
        if (pendingKind == 22 || pendingKind == 12 || pendingKind == 13) {
            streetQuery = pendingStreetQuery;
        }
        saveSettings();
    }

    private boolean parseChoices(HttpTask task) {
        // Reads the same header as an address entry, but without coordinates or extent. The
        // coordinates come from the choice the user later picks.
        country = task.readLineAsInt(0);
        region = inputRegion;
        if ((city = task.readLine()) == null) {
            return false;
        }
        if ((street = task.readLine()) == null) {
            return false;
        }
        if ((streetCode = task.readLine()) == null) {
            return false;
        }
        if ((houseNumber = task.readLine()) == null) {
            return false;
        }
        if (task.readLine() == null) {
            return false;
        }
        if ((postcode = task.readLine()) == null) {
            return false;
        }
        label = null;
        kind = 0;
        extentX = 0;
        extentY = 0;
        // The point stays at 0,0 until selectChoice sets it from choiceXs and choiceYs.
        point.setCoordinates(0, 0);
        // A negative count is a malformed response. Zero gives empty arrays, and the zoom pairs
        // are still read.
        int total = task.readLineAsInt(0);
        if (total < 0) {
            return false;
        }
        choiceNames = new String[total];
        choiceXs = new int[total];
        choiceYs = new int[total];
        for (int i = 0; i < total; i++) {
            choiceNames[i] = task.readLine();
            choiceXs[i] = task.readLineAsInt(0);
            choiceYs[i] = task.readLineAsInt(0);
        }
        firstScale = task.readLineAsInt(0);
        firstZoom = task.readLineAsInt(0);
        secondScale = task.readLineAsInt(0);
        secondZoom = task.readLineAsInt(0);
        thirdScale = task.readLineAsInt(0);
        thirdZoom = task.readLineAsInt(0);
        maxZoom = firstZoom;
        if (maxZoom < secondZoom) {
            maxZoom = secondZoom;
        }
        if (maxZoom < thirdZoom) {
            maxZoom = thirdZoom;
        }
        // Choices only reach level 1 while a full address reaches 2, so the two answers can be
        // told apart by level.
        level = maxZoom > 0 ? 1 : 0;
        commitRequest();
        return true;
    }

    private boolean parseInfo(HttpTask task) {
        hasResult = true;
        // One detail object is reused for every info answer, so a caller keeping it from
        // getCurrent sees it change.
        if (detail == null) {
            detail = new Address();
        }
        // Line order: country, region, city, street code, six info lines, street, postcode, extra
        // text, phone, house number, longitude and latitude.
        detail.infoLines = new String[6];
        detail.country = task.readLineAsInt(0);
        detail.region = task.readLineAsInt(0);
        detail.city = task.readLine();
        detail.streetCode = task.readLine();
        for (int i = 0; i < 6; i++) {
            detail.infoLines[i] = task.readLine();
        }
        detail.street = task.readLine();
        detail.postcode = task.readLine();
        detail.extraText = task.readLine();
        detail.phone = task.readLine();
        detail.houseNumber = task.readLine();
        detail.point.setLongitude(task.readLineAsInt(0));
        detail.point.setLatitude(task.readLineAsInt(0));
        detail.kind = 8;
        detail.label = "";
        detail.cachedIndex = -1;
        return true;
    }

    private boolean parsePois(HttpTask task) {
        // Header: result count, then how many extra info lines each entry carries. Both are read
        // before the count is checked.
        int total = task.readLineAsInt(0);
        int extraCount = task.readLineAsInt(0);
        if (total < 0) {
            return false;
        }
        hasPois = total > 0;
        results = new Address[total];
        resultPoints = null;
        // The bounding box starts from the first point. For points (5,2) and (3,8), southWest is
        // (3,2) and northEast is (5,8); with no results both corners are (0,0).
        int maxY = 0;
        int maxX = 0;
        int minY = 0;
        int minX = 0;
        for (int index = 0; index < total; index++) {
            results[index] = new Address();
            results[index].cachedIndex = -1;
            results[index].label = task.readLine();
            // The second line of each entry is read and discarded to keep the reader aligned.
            task.readLine();
            results[index].title = results[index].label;
            results[index].typeCode = task.readLineAsInt(0);
            results[index].distanceM = task.readLineAsInt(0);
            results[index].flags = task.readLineAsInt(0);
            results[index].country = task.readLineAsInt(0);
            results[index].region = task.readLineAsInt(0);
            results[index].city = task.readLine();
            results[index].streetCode = task.readLine();
            results[index].street = task.readLine();
            results[index].houseNumber = task.readLine();
            results[index].phone = task.readLine();
            int x = task.readLineAsInt(0);
            int y = task.readLineAsInt(0);
            results[index].point.setCoordinates(x, y);
            if (index == 0) {
                maxX = x;
                minX = x;
                maxY = y;
                minY = y;
            } else {
                if (minX > x) {
                    minX = x;
                }
                if (minY > y) {
                    minY = y;
                }
                if (maxX < x) {
                    maxX = x;
                }
                if (maxY < y) {
                    maxY = y;
                }
            }
            // The extra block appears only when the header count is positive: one title line
            // followed by extraCount info lines.
            if (extraCount > 0) {
                results[index].extraTitle = task.readLine();
                results[index].infoLines = new String[extraCount];
                for (int i = 0; i < extraCount; i++) {
                    results[index].infoLines[i] = task.readLine();
                }
            }
        }
        southWest = new GeoPoint(minX, minY);
        northEast = new GeoPoint(maxX, maxY);
        return true;
    }

    private boolean parseOptions(HttpTask task) {
        // The first number is read only to move past it.
        task.readLineAsInt(0);
        country = task.readLineAsInt(0);
        region = inputRegion;
        if ((city = task.readLine()) == null) {
            return false;
        }
        if ((street = task.readLine()) == null) {
            return false;
        }
        if ((streetCode = task.readLine()) == null) {
            return false;
        }
        int total = task.readLineAsInt(0);
        if (total < 0) {
            return false;
        }
        optionNames = new String[total];
        optionTexts = new String[total];
        optionCodes = new int[total];
        optionTypes = new int[total];
        for (int i = 0; i < total; i++) {
            optionNames[i] = task.readLine();
            optionTexts[i] = task.readLine();
            optionCodes[i] = task.readLineAsInt(0);
            optionTypes[i] = task.readLineAsInt(0);
        }
        // Options may come back for a street search; the sent text is adopted as for other
        // street-level answers.
        if (pendingKind == 22 || pendingKind == 12 || pendingKind == 13) {
            streetQuery = pendingStreetQuery;
        }
        return true;
    }

    private boolean parsePlaces(HttpTask task, boolean withCoordinates) {
        // The query is adopted before parsing, so a malformed reply still leaves placeQuery
        // matching, but placeStatus will not be 0.
        placeQuery = pendingPlaceQuery;
        int flags = task.readLineAsInt(0);
        // The flags line is a bitmask whose bits 1, 2 and 4 are stored separately.
        placeFlag1 = (flags & 1) != 0;
        placeFlag2 = (flags & 2) != 0;
        placeFlag4 = (flags & 4) != 0;
        int total = task.readLineAsInt(0);
        if (total < 0) {
            return false;
        }
        placeNames = new String[total];
        placeCountries = new int[total];
        placeMunicipalities = new String[total];
        placeMunicipalityTypes = new int[total];
        placeAreas = new String[total];
        placeAreaTypes = new int[total];
        // Only kinds 11 and 51 carry coordinates, and the per-entry line layout depends on it.
        if (withCoordinates) {
            placeXs = new int[total];
            placeYs = new int[total];
        }
        for (int i = 0; i < total; i++) {
            placeCountries[i] = task.readLineAsInt(0);
            placeNames[i] = task.readLine();
            placeMunicipalities[i] = task.readLine();
            placeMunicipalityTypes[i] = task.readLineAsInt(0);
            placeAreas[i] = task.readLine();
            placeAreaTypes[i] = task.readLineAsInt(0);
            if (withCoordinates) {
                placeXs[i] = task.readLineAsInt(0);
                placeYs[i] = task.readLineAsInt(0);
            }
        }
        // Entries sharing a name point to the first entry of their run; single entries hold -1.
        placeGroups = new int[total];
        for (int i = 0; i < total; i++) {
            // For names A, B, B, C the groups become -1, 1, 1, -1: the second B marks the first B
            // with its own index 1, then copies that index.
            if (i > 0 && placeNames[i].equals(placeNames[i - 1])) {
                if (placeGroups[i - 1] < 0) {
                    placeGroups[i - 1] = i - 1;
                }
                placeGroups[i] = placeGroups[i - 1];
            } else {
                placeGroups[i] = -1;
            }
        }
        return true;
    }

    private boolean parseStreets(HttpTask task) {
        // The text sent with requestStreets becomes the key that hasStreetResult checks.
        streetQuery = pendingStreetQuery;
        int flags = task.readLineAsInt(0);
        streetFlag1 = (flags & 1) != 0;
        streetFlag2 = (flags & 2) != 0;
        streetFlag4 = (flags & 4) != 0;
        int total = task.readLineAsInt(0);
        if (total < 0) {
            return false;
        }
        streetNames = new String[total];
        streetAreas = new String[total];
        streetCodes = new String[total];
        streetTypes = new int[total];
        // Per entry: name, code, numeric type and area, in that order.
        for (int i = 0; i < total; i++) {
            streetNames[i] = task.readLine();
            streetCodes[i] = task.readLine();
            streetTypes[i] = task.readLineAsInt(0);
            streetAreas[i] = task.readLine();
        }
        // Entries sharing a name point to the first entry of their run; single entries hold -1.
        streetGroups = new int[total];
        for (int i = 0; i < total; i++) {
            // For names X, X, Y the groups become 0, 0, -1.
            if (i > 0 && streetNames[i].equals(streetNames[i - 1])) {
                if (streetGroups[i - 1] < 0) {
                    streetGroups[i - 1] = i - 1;
                }
                streetGroups[i] = streetGroups[i - 1];
            } else {
                streetGroups[i] = -1;
            }
        }
        return true;
    }

    private boolean parseAddressEntry(HttpTask task, Address entry) {
        entry.country = task.readLineAsInt(0);
        entry.region = task.readLineAsInt(0);
        if ((entry.city = task.readLine()) == null) {
            return false;
        }
        if ((entry.street = task.readLine()) == null) {
            return false;
        }
        if ((entry.streetCode = task.readLine()) == null) {
            return false;
        }
        if ((entry.houseNumber = task.readLine()) == null) {
            return false;
        }
        // The line between house number and postcode is read and discarded.
        if (task.readLine() == null) {
            return false;
        }
        if ((entry.postcode = task.readLine()) == null) {
            return false;
        }
        int x = task.readLineAsInt(0);
        int y = task.readLineAsInt(0);
        entry.point.setCoordinates(x, y);
        entry.extentX = task.readLineAsInt(0);
        entry.extentY = task.readLineAsInt(0);
        // Municipality and area are not in the response; they come from the request fields, so
        // those must be set before parsing.
        entry.municipality = requestMunicipality;
        entry.municipalityType = requestMunicipalityType;
        entry.area = requestArea;
        entry.areaType = requestAreaType;
        return true;
    }

    private void loadSettings() {
        inputCountry = RecordStorage.inputCountry;
        inputRegion = RecordStorage.inputRegion;
        inputPostcode = RecordStorage.inputPostcode;
        inputPlace = RecordStorage.inputPlace;
        inputPlaceCountry = RecordStorage.inputPlaceCountry;
        inputPlaceRegion = RecordStorage.inputPlaceRegion;
        inputMunicipality = RecordStorage.inputMunicipality;
        inputMunicipalityType = RecordStorage.inputMunicipalityType;
        inputArea = RecordStorage.inputArea;
        inputAreaType = RecordStorage.inputAreaType;
        inputStreet = RecordStorage.inputStreet;
        inputStreetCode = RecordStorage.inputStreetCode;
        choiceName = RecordStorage.choiceName;
        inputHouseNumber = RecordStorage.inputHouseNumber;
        placeQuery = RecordStorage.placeQuery;
        streetQuery = RecordStorage.streetQuery;
        // The street code is never null after loading; requestDetail copies it with new String,
        // which would throw on null.
        if (inputStreetCode == null) {
            inputStreetCode = "";
        }
    }

    private void saveSettings() {
        RecordStorage.inputCountry = inputCountry;
        RecordStorage.inputRegion = inputRegion;
        RecordStorage.inputPostcode = inputPostcode;
        RecordStorage.inputPlace = inputPlace;
        RecordStorage.inputPlaceCountry = inputPlaceCountry;
        RecordStorage.inputPlaceRegion = inputPlaceRegion;
        RecordStorage.inputMunicipality = inputMunicipality;
        RecordStorage.inputMunicipalityType = inputMunicipalityType;
        RecordStorage.inputArea = inputArea;
        RecordStorage.inputAreaType = inputAreaType;
        RecordStorage.inputStreet = inputStreet;
        RecordStorage.inputStreetCode = inputStreetCode;
        RecordStorage.choiceName = choiceName;
        RecordStorage.inputHouseNumber = inputHouseNumber;
        RecordStorage.placeQuery = placeQuery;
        RecordStorage.streetQuery = streetQuery;
        // Static fields are only copied into; saveMainSettings then stores them.
        RecordStorage.saveMainSettings();
    }

    public final void setPostcode(String value) {
        // An unchanged postcode keeps everything. A new one clears the place selection and marks
        // postcode mode with place country 16 and region 0, then drops house number, street and
        // route.
        if (inputPostcode == null || !inputPostcode.equals(value)) {
            clearSelection();
            inputPostcode = value;
            inputPlaceCountry = 16;
            inputPlaceRegion = 0;
            clearHouseNumber();
            clearStreet();
            clearRoute();
        }
    }

    public final void reset() {
        // Clears every level from country down to the route; the recent lists are kept.
        clearCountry();
        clearRegion();
        clearSelection();
        clearPostcode();
        clearHouseNumber();
        clearStreet();
        clearRoute();
    }

    public final void setCountry(int value) {
        // A new country voids all lower levels, including any postcode.
        if (inputCountry != value) {
            inputCountry = value;
            clearRegion();
            clearSelection();
            clearPostcode();
            clearHouseNumber();
            clearStreet();
            clearRoute();
        }
    }

    public final void setHouseNumber(String value) {
        if (inputHouseNumber == null || !inputHouseNumber.equals(value)) {
            inputHouseNumber = value;
            // A place taken from history (historyIndex 0 or more) keeps its street when only the
            // house number changes; otherwise the street goes too.
            if (historyIndex < 0) {
                clearStreet();
            }
            clearRoute();
        }
    }

    public final void useHistoryAddress(int index) {
        // index refers to the list built by getHistory, which must have run first.
        Address entry = (Address) RecordStorage.history.elementAt(index);
        // The house number is set first because it clears the route. copyFrom then fills this
        // object, and resultKind 30 with status 0 presents it like a detail answer.
        setHouseNumber(entry.houseNumber);
        copyFrom(entry);
        resultKind = 30;
        resolveStatus = 0;
    }

    public final void selectChoice(int index) {
        // Picking the same choice again does nothing. Index 0 becomes a plain address (kind 2) and
        // any other index a labelled point (kind 7), placed at that choice's coordinates.
        if (this.choiceIndex != index) {
            this.choiceIndex = index;
            choiceName = choiceNames[index];
            if (index == 0) {
                kind = 2;
                label = null;
            } else {
                kind = 7;
                label = new String(choiceNames[index]);
            }
            point.setCoordinates(choiceXs[index], choiceYs[index]);
            cachedIndex = -1;
            // Status 0 is set directly because the choice list already holds the coordinates; no
            // new request is needed.
            resolveStatus = 0;
            saveSettings();
        }
    }

    private void setAddressFull(String placeName, int placeCountry, int placeRegion, String municipalityName,
            int type, int index) {
        this.inputPlaceIndex = index;
        // A zero current country or region always counts as a change, so the reset runs. Any
        // change clears postcode, area, house number, street and route.
        if (this.inputPlace == null || !this.inputPlace.equals(placeName) || this.inputPlaceCountry == 0
                || this.inputPlaceCountry != placeCountry || this.inputPlaceRegion == 0
                || this.inputPlaceRegion != placeRegion || this.inputMunicipality == null
                || !this.inputMunicipality.equals(municipalityName) || this.inputMunicipalityType != type) {
            this.clearPostcode();
            this.inputPlace = placeName;
            this.inputPlaceCountry = placeCountry;
            this.inputPlaceRegion = placeRegion;
            this.inputMunicipality = municipalityName;
            this.inputMunicipalityType = type;
            this.inputArea = null;
            this.inputAreaType = 0;
            this.clearHouseNumber();
            this.clearStreet();
            this.clearRoute();
        }
        // Runs even when nothing changed, so reselecting a place moves it to the front of the
        // recent list.
        this.rememberPlace();
    }

    private void setArea(String areaName, int type) {
        if (this.inputArea == null || !this.inputArea.equals(areaName) || this.inputAreaType != type) {
            this.inputArea = areaName;
            this.inputAreaType = type;
            clearHouseNumber();
            clearStreet();
            clearRoute();
        }
    }

    public final void selectArea(int index) {
        String areaName = "";
        int type = 0;
        // A negative index selects no area, which is an empty name with type 0.
        if (index >= 0) {
            areaName = placeAreas[index];
            type = placeAreaTypes[index];
        }
        setArea(areaName, type);
    }

    public final void setAddress(String name, int country, int region, int index) {
        String municipalityName = "";
        int type = 0;
        // A negative index means the place is not from the place list; it gets an empty
        // municipality with type 0.
        if (index >= 0) {
            municipalityName = placeMunicipalities[index];
            type = placeMunicipalityTypes[index];
        }
        this.setAddressFull(name, country, region, municipalityName, type, index);
        // Reset after setAddressFull, so a manual choice leaves history mode and a later
        // house-number change clears the street.
        historyIndex = -1;
        streetHistoryIndex = -1;
    }

    public final void useHistoryPlace(int index) {
        Address entry = (Address) RecordStorage.history.elementAt(index);
        // The place index is 0 because the entry is not from the place list. The area is applied
        // after the place, because setAddressFull clears it.
        setAddressFull(entry.city, entry.country, entry.region, entry.municipality, entry.municipalityType, 0);
        setArea(entry.area, entry.areaType);
        historyIndex = index;
        streetHistoryIndex = -1;
        resultKind = 10;
    }

    public final void setStreetCode(String code) {
        // A new code keeps the street name but drops the chosen house-number choice and the route.
        if (this.inputStreetCode == null || !this.inputStreetCode.equals(code)) {
            this.inputStreetCode = code;
            choiceIndex = -1;
            choiceName = null;
            clearRoute();
        }
    }

    public final void setRegion(int value) {
        // A region change leaves the country alone and clears the place and everything below it.
        if (this.inputRegion != value) {
            this.inputRegion = value;
            clearSelection();
            clearPostcode();
            clearHouseNumber();
            clearStreet();
            clearRoute();
        }
    }

    private void applyStreet(String name, int index) {
        this.inputStreetIndex = index;
        // A new street name clears its code, because the code belongs to the old street.
        if (this.inputStreet == null || !this.inputStreet.equals(name)) {
            this.inputStreet = name;
            inputStreetCode = null;
            choiceIndex = -1;
            choiceName = null;
            clearRoute();
        }
        // Runs even for an unchanged name, moving it to the front; nothing is stored unless the
        // current place is in the recent list.
        rememberStreet();
    }

    public final void setStreet(String name, int index) {
        applyStreet(name, index);
        streetHistoryIndex = -1;
    }

    public final void useHistoryStreet(int index) {
        Address entry = (Address) RecordStorage.history.elementAt(index);
        // applyStreet clears the code for a new name, so the stored code is set afterwards.
        instance.applyStreet(entry.street, -1);
        instance.setStreetCode(entry.streetCode);
        this.streetHistoryIndex = index;
        resultKind = 20;
    }

    private void startRequest(String path, String params, int kind) {
        // Only one request runs at a time; starting a new one cancels the old one, whose callbacks
        // are then ignored.
        cancelRequest();
        this.pendingKind = kind;
        resultKind = this.pendingKind;
        // Only the status this request will answer is set back to pending (-1), so the other lists
        // keep their state.
        switch (this.pendingKind) {
            case 12:
            case 13:
                placeStatus = -1;
                break;
            case 22:
                streetStatus = -1;
                break;
            case 30:
            case 55:
                resolveStatus = -1;
                break;
            default:
                break;
        }
        connection = new HttpTask(path, params, true, this);
        connection.start();
    }

    private void saveRecent() {
        RecordStorage storage;
        if ((storage = new RecordStorage()).openRecord(0, 13, true)) {
            storage.writeInt(recentCount);
            for (int i = 0; i < recentCount; i++) {
                String[] items = recentItems[i];
                int size;
                // Counts streets up to the first null; at most 20 are stored per place.
                for (size = 0; size < items.length && items[size] != null; size++) {}
                storage.writeUtf(recentNames[i]);
                storage.writeInt(size);
                for (int j = 0; j < size; j++) {
                    storage.writeUtf(items[j]);
                }
            }
            storage.commit();
            return;
        }
    }

    public final void onResult(HttpTask task, int status) {
        if (task != connection) {
            return;
        }
        // Status 10002 returns before any status is recorded or screen refreshed.
        if (status == 10002) {
            return;
        }
        // A success is filed under the kind the server answered, and a failure under the kind that
        // was asked. For example, a street search (22) answered with an address (30) goes through
        // setAddressStatus.
        switch (status == 0 ? resultKind : pendingKind) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 50:
            case 51:
                this.placeStatus = status;
                break;
            case 20:
            case 22:
                streetStatus = status;
                break;
            case 23:
                optionStatus = status;
                break;
            case 25:
                choiceStatus = status;
                break;
            case 30:
                setAddressStatus(status);
                break;
            case 55:
                setPostcodeStatus(status);
                break;
            default:
                break;
        }
        // Kind 91 reports to the map screen; every other kind refreshes the main screen.
        if (pendingKind == 91) {
            ScreenManager.getMapScreen().onAddressResult();
            return;
        }
        ScreenManager.getMainScreen().refresh();
    }

    public final boolean onReady(HttpTask task) {
        if (task != connection) {
            return false;
        }
        // Kinds 90 and 91 are info lookups and 92 is a POI search. Their responses start without a
        // kind line, unlike the address commands.
        if (pendingKind != 90 && pendingKind != 91) {
            if (pendingKind == 92) {
                return parsePois(task);
            }
            // The response's first line picks the parser and replaces resultKind for onResult.
            resultKind = task.readLineAsInt(0);
            switch (resultKind) {
                case 10:
                case 50:
                    return parsePlaces(task, false);
                case 11:
                case 51:
                    return parsePlaces(task, true);
                case 20:
                    return parseStreets(task);
                case 23:
                    return parseOptions(task);
                case 25:
                    return parseChoices(task);
                case 30:
                    return parseAddress(task);
                case 55:
                    // A bare 55 answer has no body to parse.
                    return true;
                default:
                    // An unknown kind returns false without reading further.
                    return false;
            }
        }
        return parseInfo(task);
    }

    public final boolean onProgress(HttpTask task, int progress, int max) {
        // Progress is always accepted and not shown.
        return true;
    }
}
