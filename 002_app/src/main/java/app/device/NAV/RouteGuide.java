/*
 * Turns a downloaded binary route into live guidance state. load() checks the header, then parses
 * in stream order the fixed header, a speed-limit table, the step records and the delta-coded
 * point list. It can be called again with the same, growing array to parse the trailing steps and
 * points once their bytes arrive. Raw points stay in pointXs/pointYs, and a sliding window of them
 * is projected on demand into pathXs/pathYs, with per-piece lengths and headings indexed from
 * bufferStart. setPosition() passes each fix through tolerance, speed and heading bookkeeping into
 * update(), which slides the window, matches the fix to a route piece, derives distances, and
 * recomputes the symbol, audio guide code and arrival state that the getters read.
 */
package app.device.NAV;

import app.device.CMidlet;
import app.device.LineDrawer;
import app.device.RecordStorage;
import app.device.Settings;
import app.device.Utils;
import app.device.IO.HttpTask;
import app.device.KRT.SpriteMap;
import math.ProjectedPoint;
import math.Trig;
import math.Vec2;

import javax.microedition.lcdui.Graphics;

public final class RouteGuide {
  /**
   * Set by the constructor; while it is true, resetWindow and updateWindow widen the window to the
   * whole loaded route instead of sliding it.
   */
  private boolean needsReset;
  /**
   * Guide code from the last computeAudioGuide call; resetPosition sets it to 500, and getGuide
   * recomputes it when it is -1.
   */
  public int currentGuide;
  /**
   * Announcement state from the previous computeAudioGuide call, or -1 after a step change; a new
   * state may not exceed it.
   */
  public int lastGuideState;
  public boolean segmentsComplete;
  public boolean pointsComplete;
  /**
   * Scratch converter shared by every instance; parseHeader and extendProjection call setLatLon
   * and then read easting and northing straight away.
   */
  public static ProjectedPoint tmpPoint = new ProjectedPoint();
  /**
   * Width of one x/y delta pair in the point list: 2, 4 or 8 bytes, and any other value makes
   * parsePoints fail.
   */
  public int bytesPerEntry;
  /**
   * Distance from the point after the matched one to the start of the next step, as returned by
   * segmentCost.
   */
  public long segmentDistance;
  private boolean wideTolerance;
  public int heading;
  public long remainingDistance;
  /**
   * Tolerance added by updateTolerance from signal age; above 40 it also penalises look-ahead
   * candidates in matchPosition.
   */
  private int lookaheadBonus;
  public int currentSegment;
  public SymbolInfo currentSymbol;
  public int markProgress;
  public Vec2 nextPoint;
  /**
   * Absolute index of the point that starts the matched piece, or -1 when unmatched; window arrays
   * are read at currentIndex - bufferStart.
   */
  public int currentIndex;
  public Vec2 matchedPoint;
  /**
   * Distance from the matched point to the end of its piece, in the same units as segmentLength
   * (projected units divided by 10).
   */
  public long distanceToNextPoint;
  /**
   * Fix in projected units as given to setPosition; projectedPoint holds it divided by 10, and
   * rawPoint holds the unprojected pair.
   */
  public Vec2 currentPoint;
  public Vec2 projectedPoint;
  public Vec2 rawPoint;
  public int speedLimit;
  public long distanceToSegmentEnd;
  /**
   * distanceToSegmentEnd less distanceOffset, rounded by roundDistance with hysteresis inside a
   * step.
   */
  public long displayDistance;
  public static int loadCount;
  public int speed;
  public int currentMark;
  public long remainingRouteDistance;
  public int nextMark;
  public int markDelta;
  /**
   * Route bytes; a later load with the same array means more of it has arrived, up to
   * availableLength.
   */
  public byte[] rawData;
  public int availableLength;
  public int headingDelta;
  public int displaySymbol;
  public int symbolLevel;
  public int recordCount;
  public int totalDistance;
  public int lagDistance;
  public int startDelay;
  public int routeFlags;
  public long arrivalDistance;
  public boolean hasTolls;
  public long closestArrival;
  public int arrivalState;
  public int distanceOffset;
  /**
   * Step records with one extra entry at the end whose startIndex is routeSize, so segments[i +
   * 1].startIndex bounds step i for every real step.
   */
  public SymbolInfo[] segments;
  public boolean positionReceived;
  private boolean headingCacheValid;
  private boolean distanceCacheValid;
  private boolean distanceIncreasing;
  public int prevHeading;
  public long minRemaining;
  public int lastIndex;
  public int[] segmentHeadings;
  /**
   * Projected x of the window points, where index 0 is absolute point bufferStart; it has
   * windowSize + 1 entries so the last piece has an end.
   */
  public int[] pathXs;
  public int[] pathYs;
  /**
   * Unprojected x of all points, with routeSize + 1 entries; the last one holds the route end
   * taken from the header.
   */
  public int[] pointXs;
  public int[] pointYs;
  /**
   * Projected length of each window piece, ten times the unit of segmentLength; the entry after
   * the last loaded piece repeats that piece's length.
   */
  private long[] segmentLengths;
  private int cachedHeadingDiff;
  public boolean hasFerries;
  public int segmentCount;
  public int segmentsLoaded;
  public int windowSize;
  /**
   * Number of window pieces already projected; points up to filledCount are valid in
   * pathXs/pathYs.
   */
  public int filledCount;
  public int pointsLoaded;
  public int routeSize;
  public Vec2 lastTarget;
  public long offRouteLimit;
  public long offRouteDeadline;
  public boolean offRouteTiming;
  public long lastBestDistance;
  public long extraTolerance;
  public long bonusUntil;
  /**
   * Parse cursor into rawData; each parse step starts where the previous one stopped, so the order
   * of calls in load matters.
   */
  private int readPos;
  public int windowStart;
  public int bufferStart;
  int lastLoggedGuide;
  public int lastCheckHeading;
  public boolean recentUpdate;
  public Vec2 lastCheckPoint = new Vec2();
  public int lastCheckTime;
  public int destinationLon;
  public int destinationLat;
  public int originLon;
  public int originLat;
  /**
   * Trailing steps whose bytes may arrive later than the rest; load parses them only once
   * availableLength passes dataStart.
   */
  public int lateStepCount;
  /**
   * Trailing points, parsed by load only once availableLength passes dataLength or the array is
   * complete.
   */
  public int latePointCount;
  /**
   * Byte offset where the trailing steps begin, with the trailing points right after them; it is
   * also the threshold that load tests for allSegments.
   */
  public int dataStart;
  public int dataLength;
  /**
   * Point index at which each speed-limit range begins; updateMatch takes the last range whose
   * start is not after currentIndex, and speedLimits holds the matching value.
   */
  public int[] speedLimitStarts;
  public int[] speedLimits;
  public int tollRate;
  /**
   * Route end in projectedPoint's units (easting and northing divided by 10); routeEndLonLat holds
   * it as read from the header.
   */
  public Vec2 routeEnd;
  public Vec2 routeEndLonLat;
  private long cachedDistance;
  public int totalMark;
  private Vec2 segEnd;
  private Vec2 segStart;
  private Vec2 closestPoint;
  public int routeLength;
  public int routeSeconds;
  public boolean jumpDetected;
  public int jumpIndex;
  public int jumpCooldown;
  public boolean jumpRecovered;
  public int jumpTimer;
  public boolean updated;
  public boolean routeValid;
  public boolean formatSupported;

  /**
   * Allocates every working point once, so later updates only overwrite coordinates; no route is
   * held until load is called.
   */
  public RouteGuide() {
    this.matchedPoint = new Vec2();
    this.nextPoint = new Vec2();

    this.rawPoint = new Vec2();
    this.projectedPoint = new Vec2();
    this.currentPoint = new Vec2();

    this.routeEndLonLat = new Vec2();
    this.routeEnd = new Vec2();
    this.lastTarget = new Vec2();

    this.segEnd = new Vec2();
    this.segStart = new Vec2();
    this.closestPoint = new Vec2();

    this.needsReset = true;
  }

  /**
   * Returns the route distance from point startIndex to point endIndex, in segmentLength units.
   * Projected pieces are summed directly; steps not yet fully projected fall back to their stored
   * length scaled by 10, and the total is divided by 10 at the end. It returns 0 for an empty or
   * reversed range, or when the end falls in steps that are not parsed yet.
   */
  private long segmentCost(int startIndex, int endIndex) {
    int totalInternal;
    int endSegment;
    if (startIndex >= endIndex) {
      return 0L;
    }

    int startSegment;
    // Find the step that contains startIndex: the last one whose start is not after it.
    for (startSegment = 0; startSegment + 1 < this.segmentsLoaded; startSegment++) {
      if (this.segments[startSegment + 1].startIndex > startIndex) {
        break;
      }
    }

    // Find the first step, from that one on, that starts at or beyond endIndex.
    for (endSegment = startSegment; endSegment < this.segmentsLoaded; endSegment++) {
      if (this.segments[endSegment].startIndex >= endIndex) {
        break;
      }
    }

    if (endSegment >= this.segmentsLoaded && this.segmentsLoaded != this.segmentCount) {
      return 0L;
    }

    int startSegmentEnd = this.segments[startSegment + 1].startIndex;
    long totalCost = 0L;

    if (startSegmentEnd > this.filledCount) {
      // segment not fully projected yet: use its stored length minus the part before startIndex
      int i = this.segments[startSegment].startIndex;
      totalInternal = 0;
      for (; i < startIndex; i++) {
        totalInternal += this.segmentLengths[i];
      }
      // Example: a step stored as 120, with pieces of 300 and 200 before startIndex, gives 1200 -
      // 500 = 700 before the final division.
      totalCost = 10 * this.segments[startSegment].segmentLength - totalInternal;
    } else {
      // When the whole step is projected, sum its pieces from startIndex to the step's end.
      for (int i = startIndex; i < startSegmentEnd; i++) {
        totalCost += this.segmentLengths[i];
      }
    }

    // Whole steps in between add their length scaled back up by 10, to match the piece units.
    for (int i = startSegment + 1; i < endSegment; i++) {
      totalCost += 10 * this.segments[i].segmentLength;
    }

    if (endIndex <= this.filledCount) {
      for (int i = this.segments[endSegment].startIndex; i < endIndex; i++) {
        totalCost += this.segmentLengths[i];
      }
    }

    // Example with steps starting at 0, 5 and 9: segmentCost(3, 9) adds pieces 3 and 4 plus all of
    // step 1, then divides the sum by 10.
    return totalCost / 10L;
  }

  /**
   * Marks the route as unusable; drawRoute, refresh, matchPosition, computeSymbol and
   * computeAudioGuide all test routeValid first.
   */
  public final void invalidate() {
    this.routeValid = false;
  }

  /**
   * Makes getHeadingDiff and getArrivalDistance recompute on their next call; it runs after a
   * changed update and when more data arrives.
   */
  private void invalidateCaches() {
    this.distanceCacheValid = false;
    this.headingCacheValid = false;
  }

  /**
   * Decodes the point list at readPos into pointXs/pointYs, then sets each step's node. A first
   * call allocates the arrays, reads the first point as two absolute 32-bit values and decodes the
   * early deltas. An append call decodes only the trailing latePointCount deltas, so readPos must
   * already sit on their bytes. It returns false only for an unknown entry width.
   */
  private boolean parsePoints(boolean append) {
    int startParsing;
    int endParsing;

    // An empty route has nothing to read, not even the absolute first point, and the arrays stay
    // as they were.
    if (this.routeSize == 0) {
      return true;
    }

    if (append) {
      startParsing = this.routeSize - this.latePointCount;
      endParsing = this.routeSize;
    } else {
      this.pointXs = new int[this.routeSize + 1];
      this.pointYs = new int[this.routeSize + 1];

      this.pointXs[0] = HttpTask.readIntLE(this.rawData, this.readPos + 0);
      this.pointYs[0] = HttpTask.readIntLE(this.rawData, this.readPos + 4);
      this.readPos += 8;

      startParsing = 1;
      endParsing = this.routeSize - this.latePointCount;

      // The extra last slot holds the route end, so the final piece and drawRoute have an end
      // point.
      this.pointXs[this.routeSize] = (int) this.routeEndLonLat.x;
      this.pointYs[this.routeSize] = (int) this.routeEndLonLat.y;
    }

    // points are stored as deltas to the previous point
    for (int i = startParsing; i < endParsing; ++i) {
      int deltaX;
      int deltaY;

      // Each entry holds an x delta and a y delta of bytesPerEntry / 2 bytes each; example with
      // width 2: a previous x of 1000 and a delta byte of 3 give 1003.
      switch (this.bytesPerEntry) {
        case 2:
          deltaX = HttpTask.readByte(this.rawData, this.readPos + 0);
          deltaY = HttpTask.readByte(this.rawData, this.readPos + 1);
          break;
        case 4:
          deltaX = HttpTask.readShort(this.rawData, this.readPos + 0);
          deltaY = HttpTask.readShort(this.rawData, this.readPos + 2);
          break;
        case 8:
          deltaX = HttpTask.readIntLE(this.rawData, this.readPos + 0);
          deltaY = HttpTask.readIntLE(this.rawData, this.readPos + 4);
          break;
        default:
          return false;
      }

      this.pointXs[i] = this.pointXs[i - 1] + deltaX;
      this.pointYs[i] = this.pointYs[i - 1] + deltaY;

      this.readPos += this.bytesPerEntry;
    }

    // A step's node is the first point of the next step, and the last step ends at the route end;
    // rerunning this on append refreshes nodes whose points were not decoded before.
    for (int i = 0; i < this.segmentCount; i++) {
      if (i + 1 < this.segmentCount) {
        int nextIndex = this.segments[i + 1].startIndex;
        this.segments[i].nodeX = this.pointXs[nextIndex];
        this.segments[i].nodeY = this.pointYs[nextIndex];
      } else {
        this.segments[i].nodeX = (int) this.routeEndLonLat.x;
        this.segments[i].nodeY = (int) this.routeEndLonLat.y;
      }
    }

    return true;
  }

  /**
   * Reads step records at readPos: a fixed 20-byte part, then optional blocks chosen by bits of
   * flags. The blocks are packed back to back, so their order here must match the stream. A first
   * call allocates segmentCount + 1 records and fills the early ones; an incremental call fills
   * only the trailing lateStepCount records. It returns false when a start index lies outside
   * 0..routeSize.
   */
  private boolean parseTurns(boolean isIncremental) {
    int i;
    int endIndex;
    if (!isIncremental) {
      this.segments = new SymbolInfo[this.segmentCount + 1];

      i = 0;
      while (i < this.segmentCount + 1) {
        this.segments[i] = new SymbolInfo();
        ++i;
      }

      i = 0;
      endIndex = this.segmentCount - this.lateStepCount;

    } else {
      i = this.segmentCount - this.lateStepCount;
      endIndex = this.segmentCount;
    }

    for (int j = i; j < endIndex; ++j) {
      this.segments[j].type = HttpTask.readUnsignedByte(this.rawData, this.readPos + 0);
      this.segments[j].subType = HttpTask.readUnsignedByte(this.rawData, this.readPos + 1);
      this.segments[j].flags = HttpTask.readIntLE(this.rawData, this.readPos + 2);
      this.segments[j].attrA = HttpTask.readUnsignedByte(this.rawData, this.readPos + 6);
      this.segments[j].attrB = HttpTask.readUnsignedByte(this.rawData, this.readPos + 7);
      this.segments[j].distanceMark = HttpTask.readUnsignedShort(this.rawData, this.readPos + 8);
      this.segments[j].rawCost = HttpTask.readIntLE(this.rawData, this.readPos + 10);
      this.segments[j].altitudeField = HttpTask.readUnsignedShort(this.rawData, this.readPos + 14);
      this.segments[j].startIndex = HttpTask.readIntLE(this.rawData, this.readPos + 16);
      // Provisional length from the stored cost; extendProjection replaces it with the measured
      // length once the whole step is projected, and sets lengthDone.
      this.segments[j].segmentLength = this.segments[j].rawCost / 10;
      this.segments[j].lengthDone = false;
      this.segments[j].displayType = this.segments[j].type;

      // Short steps (cost below 500) of type 23 or 31 are displayed with the symbols of types 16
      // and 24.
      if (this.segments[j].rawCost < 500) {
        if (this.segments[j].displayType == 23) {
          this.segments[j].displayType = 16;
        } else if (this.segments[j].type == 31) {
          this.segments[j].displayType = 24;
        }
      }

      // The range check keeps segments[i + 1].startIndex usable as an index into the point arrays.
      if (this.segments[j].startIndex < 0 || this.segments[j].startIndex > this.routeSize) {
        return false;
      }

      this.readPos += 20;

      this.segments[j].hasBridge = (this.segments[j].flags & 256) != 0;
      this.segments[j].hasTunnel = (this.segments[j].flags & 512) != 0;
      this.segments[j].isFerry = (this.segments[j].flags & 131072) != 0;
      this.segments[j].isMotorway = (this.segments[j].flags & 262144) != 0;
      this.segments[j].isRamp = (this.segments[j].flags & 4096) != 0;
      this.segments[j].isJunction = (this.segments[j].flags & 65536) != 0;
      this.segments[j].isTollRoad = (this.segments[j].flags & 8192) != 0;
      this.segments[j].isRoundabout = (this.segments[j].flags & 524288) != 0;

      // Lane block: 9 fixed bytes, then 3 bytes per lane holding an angle and a direction letter.
      if ((this.segments[j].flags & 1) != 0) {
        this.segments[j].exitNumber = HttpTask.readUnsignedByte(this.rawData, this.readPos + 0);
        this.segments[j].laneCount = HttpTask.readUnsignedByte(this.rawData, this.readPos + 1);
        this.segments[j].exitAngle = HttpTask.readUnsignedShort(this.rawData, this.readPos + 2);
        this.segments[j].laneEnd = HttpTask.readUnsignedShort(this.rawData, this.readPos + 4);
        this.segments[j].laneWidth = HttpTask.readUnsignedShort(this.rawData, this.readPos + 6);
        this.segments[j].laneFlags = HttpTask.readUnsignedByte(this.rawData, this.readPos + 8);
        this.segments[j].hasLaneLeft = (this.segments[j].laneFlags & 1) != 0;
        this.segments[j].hasLaneRight = (this.segments[j].laneFlags & 2) != 0;

        // Lane flag 4 marks a bridge when the left-lane bit is set, and a tunnel otherwise.
        if ((this.segments[j].laneFlags & 4) != 0) {
          if (this.segments[j].hasLaneLeft) {
            this.segments[j].hasBridge = true;
          } else {
            this.segments[j].hasTunnel = true;
          }
        }

        this.readPos += 9;

        this.segments[j].exitAngles = new int[this.segments[j].laneCount];
        this.segments[j].laneChars = new char[this.segments[j].laneCount];
        this.segments[j].leftCount = this.segments[j].rightCount = this.segments[j].bottomCount = 0;

        for (int k = 0; k < this.segments[j].laneCount; ++k) {
          this.segments[j].exitAngles[k] = HttpTask.readUnsignedShort(this.rawData, this.readPos);
          this.segments[j].laneChars[k] = (char) HttpTask.readUnsignedByte(this.rawData, this.readPos + 2);
          // lane counts by the direction letter of each lane: L left, R right, others straight on
          if (this.segments[j].laneChars[k] == 'L') {
            this.segments[j].leftCount++;
          } else if (this.segments[j].laneChars[k] == 'R') {
            this.segments[j].rightCount++;
          } else {
            this.segments[j].bottomCount++;
          }
          this.readPos += 3;
        }
      }

      // Five length bytes, then five strings; only the fourth and fifth are kept, but all five are
      // read so readPos moves past them.
      if ((this.segments[j].flags & 2) != 0) {
        this.segments[j].hasNamesA = true;

        int sizeA = HttpTask.readUnsignedByte(this.rawData, this.readPos + 0);
        int sizeB = HttpTask.readUnsignedByte(this.rawData, this.readPos + 1);
        int sizeC = HttpTask.readUnsignedByte(this.rawData, this.readPos + 2);
        int sizeD = HttpTask.readUnsignedByte(this.rawData, this.readPos + 3);
        int sizeE = HttpTask.readUnsignedByte(this.rawData, this.readPos + 4);
        this.readPos += 5;

        HttpTask.readString(this.rawData, this.readPos, sizeA);
        this.readPos += sizeA;

        HttpTask.readString(this.rawData, this.readPos, sizeB);
        this.readPos += sizeB;

        HttpTask.readString(this.rawData, this.readPos, sizeC);
        this.readPos += sizeC;

        this.segments[j].nameRef = HttpTask.readString(this.rawData, this.readPos, sizeD);
        this.readPos += sizeD;

        this.segments[j].nameLocal = HttpTask.readString(this.rawData, this.readPos, sizeE);
        this.readPos += sizeE;
      }

      // Seven length bytes, then seven strings; the second, sixth and seventh are kept.
      if ((this.segments[j].flags & 4) != 0) {
        this.segments[j].hasNamesB = true;

        int sizeA = HttpTask.readUnsignedByte(this.rawData, this.readPos + 0);
        int sizeB = HttpTask.readUnsignedByte(this.rawData, this.readPos + 1);
        int sizeC = HttpTask.readUnsignedByte(this.rawData, this.readPos + 2);
        int sizeD = HttpTask.readUnsignedByte(this.rawData, this.readPos + 3);
        int sizeE = HttpTask.readUnsignedByte(this.rawData, this.readPos + 4);
        int sizeF = HttpTask.readUnsignedByte(this.rawData, this.readPos + 5);
        int sizeG = HttpTask.readUnsignedByte(this.rawData, this.readPos + 6);
        this.readPos += 7;

        HttpTask.readString(this.rawData, this.readPos, sizeA);
        this.readPos += sizeA;

        this.segments[j].nameShort = HttpTask.readString(this.rawData, this.readPos, sizeB);
        this.readPos += sizeB;

        HttpTask.readString(this.rawData, this.readPos, sizeC);
        this.readPos += sizeC;

        HttpTask.readString(this.rawData, this.readPos, sizeD);
        this.readPos += sizeD;

        HttpTask.readString(this.rawData, this.readPos, sizeE);
        this.readPos += sizeE;

        this.segments[j].nameLong = HttpTask.readString(this.rawData, this.readPos, sizeF);
        this.readPos += sizeF;

        this.segments[j].nameAlt = HttpTask.readString(this.rawData, this.readPos, sizeG);
        this.readPos += sizeG;
      }

      if ((this.segments[j].flags & 16384) != 0) {
        this.segments[j].hasSigns = true;

        this.segments[j].signFlag = (this.segments[j].flags & 1048576) != 0;

        this.segments[j].signA = HttpTask.readUnsignedByte(this.rawData, this.readPos + 0);
        this.segments[j].signB = HttpTask.readUnsignedByte(this.rawData, this.readPos + 1);
        this.segments[j].signC = HttpTask.readUnsignedByte(this.rawData, this.readPos + 2);
        this.segments[j].signD = HttpTask.readUnsignedByte(this.rawData, this.readPos + 3);

        int signSizeA = HttpTask.readUnsignedByte(this.rawData, this.readPos + 4);
        int signSizeB = HttpTask.readUnsignedByte(this.rawData, this.readPos + 5);
        this.readPos += 6;

        this.segments[j].signNameA = HttpTask.readString(this.rawData, this.readPos, signSizeA);
        this.readPos += signSizeA;

        this.segments[j].signNameB = HttpTask.readString(this.rawData, this.readPos, signSizeB);
        this.readPos += signSizeB;
      }

      // refSpeed is subtracted from distances in getDistance and computeAudioGuide, and it shifts
      // the far-symbol test in symbolFor.
      if ((this.segments[j].flags & 16) != 0) {
        this.segments[j].refSpeed = HttpTask.readUnsignedShort(this.rawData, this.readPos);
        this.readPos += 2;
      }

      // Zone block: a count, then for each zone 19 fixed bytes and a name; during simulation
      // computeAudioGuide uses zoneDistances[0].
      if ((this.segments[j].flags & 32) != 0) {
        this.segments[j].zoneCount = HttpTask.readUnsignedByte(this.rawData, this.readPos + 0);
        ++this.readPos;

        this.segments[j].exitNames = new String[this.segments[j].zoneCount];

        this.segments[j].exitA = new int[this.segments[j].zoneCount];
        this.segments[j].exitB = new int[this.segments[j].zoneCount];
        this.segments[j].zoneDistances = new int[this.segments[j].zoneCount];
        this.segments[j].zoneStarts = new int[this.segments[j].zoneCount];
        this.segments[j].zoneLengths = new int[this.segments[j].zoneCount];

        for (int k = 0; k < this.segments[j].zoneCount; ++k) {
          this.segments[j].exitA[k] = HttpTask.readIntLE(this.rawData, this.readPos + 0);
          this.segments[j].exitB[k] = HttpTask.readUnsignedShort(this.rawData, this.readPos + 4);
          this.segments[j].zoneDistances[k] = HttpTask.readIntLE(this.rawData, this.readPos + 6);
          this.segments[j].zoneStarts[k] = HttpTask.readIntLE(this.rawData, this.readPos + 10);
          this.segments[j].zoneLengths[k] = HttpTask.readIntLE(this.rawData, this.readPos + 14);

          int exitNameLength = HttpTask.readUnsignedByte(this.rawData, this.readPos + 18);
          this.readPos += 19;

          this.segments[j].exitNames[k] = HttpTask.readString(this.rawData, this.readPos, exitNameLength);
          this.readPos += exitNameLength;
        }
      }

      if ((this.segments[j].flags & 32768) != 0) {
        int viaLength = HttpTask.readUnsignedByte(this.rawData, this.readPos);
        ++this.readPos;

        this.segments[j].viaName = HttpTask.readString(this.rawData, this.readPos, viaLength);
        this.readPos += viaLength;
      }
    }

    // Sentinel start, so reading segments[i + 1].startIndex for the last step gives routeSize.
    this.segments[this.segmentCount].startIndex = this.routeSize;
    return true;
  }

  /**
   * Reads the fixed header fields at absolute offsets, checks the counts against each other and
   * the buffer length, converts the route end to projected units, and puts readPos on the first
   * byte after the 135-byte header.
   */
  private boolean parseHeader() {
    this.routeFlags = HttpTask.readUnsignedByte(this.rawData, 10);
    this.bytesPerEntry = HttpTask.readUnsignedByte(this.rawData, 15);

    this.recordCount = HttpTask.readIntLE(this.rawData, 16);

    this.routeLength = HttpTask.readIntLE(this.rawData, 24);
    this.routeSeconds = HttpTask.readIntLE(this.rawData, 28);

    this.segmentCount = HttpTask.readUnsignedShort(this.rawData, 32);
    this.routeSize = HttpTask.readIntLE(this.rawData, 34);

    this.dataStart = HttpTask.readUnsignedShort(this.rawData, 38);
    this.dataLength = HttpTask.readUnsignedShort(this.rawData, 40);

    this.lateStepCount = HttpTask.readUnsignedShort(this.rawData, 42);

    this.latePointCount = HttpTask.readIntLE(this.rawData, 44);

    this.tollRate = HttpTask.readUnsignedShort(this.rawData, 48);
    this.startDelay = HttpTask.readUnsignedShort(this.rawData, 50);

    this.routeEndLonLat.x = HttpTask.readIntLE(this.rawData, 52);
    this.routeEndLonLat.y = HttpTask.readIntLE(this.rawData, 56);

    this.originLon = HttpTask.readIntLE(this.rawData, 60);
    this.originLat = HttpTask.readIntLE(this.rawData, 64);
    this.destinationLon = HttpTask.readIntLE(this.rawData, 68);
    this.destinationLat = HttpTask.readIntLE(this.rawData, 72);

    // every point takes at least two bytes, so the counts cannot exceed the data
    if (this.routeSize < 0 || this.routeSize > this.rawData.length) {
      return false;
    }
    // At least one point must be early, so latePointCount stays below routeSize; with no points,
    // any non-negative value is accepted.
    if (this.latePointCount < 0 || this.routeSize > 0 && this.latePointCount >= this.routeSize) {
      return false;
    }
    if (this.lateStepCount > this.segmentCount) {
      return false;
    }

    this.hasTolls = (this.routeFlags & 2) != 0;
    this.hasFerries = (this.routeFlags & 4) != 0;

    // routeEnd is easting and northing divided by 10, the unit of projectedPoint, so straight-line
    // distances to the end compare directly.
    tmpPoint.setLatLon((int) this.routeEndLonLat.x, (int) this.routeEndLonLat.y);
    this.routeEnd.x = tmpPoint.getEasting() / 10;
    this.routeEnd.y = tmpPoint.getNorthing() / 10;

    // the fixed header ends here
    this.readPos = 135;
    return true;
  }

  /**
   * Reads a table of one-byte limit values and a list of 3-byte ranges that point into it, filling
   * speedLimits and speedLimitStarts. Example: packed 0x400010 selects value 2 and starts at point
   * 16. It returns false when a range names an index past the table.
   */
  private boolean parseSpeedLimits() {
    int valueCount = HttpTask.readUnsignedByte(this.rawData, this.readPos + 0);
    int rangeCount = HttpTask.readUnsignedShort(this.rawData, this.readPos + 1);
    this.readPos += 3;

    int[] values = new int[valueCount];
    this.speedLimitStarts = new int[rangeCount];
    this.speedLimits = new int[rangeCount];

    for (int i = 0; i < valueCount; i++) {
      values[i] = HttpTask.readUnsignedByte(this.rawData, this.readPos++);
    }

    for (int i = 0; i < rangeCount; i++) {
      // 3 bytes: value table index above bit 21, start point index below
      int packed = HttpTask.readInt24LE(this.rawData, this.readPos);
      this.readPos += 3;
      // The 24-bit read leaves only 3 bits above bit 21, so at most 8 values can be addressed.
      int valueIndex = packed >> 21 & 0xff;
      if (valueIndex >= valueCount) {
        return false;
      }
      this.speedLimits[i] = values[valueIndex];
      this.speedLimitStarts[i] = packed & 0x1fffff;
    }
    return true;
  }

  /**
   * Draws the loaded route as 4-pixel lines between consecutive points, skipping pieces the view
   * reports as hidden, then draws a filled 8-pixel circle at the last point. With the alternative
   * projection it uses the raw points. Otherwise it first widens the window to the whole route and
   * projects every point, and the window stays that way until updateWindow or resetWindow moves
   * it. It returns false and draws nothing without a valid route of at least two points.
   */
  public final boolean drawRoute(Graphics graphics, SpriteMap view) {
    int prevX = 0;
    int prevY = 0;
    int prevScreenX = 0;
    int prevScreenY = 0;
    if (this.routeValid && this.pointsLoaded >= 2) {
      graphics.setColor(0);
      int[] xs;
      int[] ys;
      if (view.isAltProjection()) {
        xs = this.pointXs;
        ys = this.pointYs;
      } else {
        fillWindow();
        extendProjection(true);
        xs = this.pathXs;
        ys = this.pathYs;
      }
      // pointsLoaded + 1 points are visited, so the piece into the extra last slot is drawn too.
      for (int i = 0; i < this.pointsLoaded + 1; i++) {
        int x = xs[i];
        int y = ys[i];
        int screenX = view.toScreenX(x);
        int screenY = view.toScreenY(y);
        if (i > 0 && view.isSegmentVisible(x, y, prevX, prevY)) {
          LineDrawer.drawWideLine(graphics, 4, screenX, screenY, prevScreenX, prevScreenY);
        }
        // Screen coordinates are carried over, so each point is converted only once.
        prevX = x;
        prevY = y;
        prevScreenX = screenX;
        prevScreenY = screenY;
      }
      graphics.setColor(16711680);
      graphics.fillArc(prevScreenX - 4, prevScreenY - 4, 8, 8, 0, 360);
      return true;
    }
    return false;
  }

  /**
   * Finds where the current fix lies on the projected window and stores it in currentIndex,
   * currentSegment, matchedPoint and nextPoint. It keeps the nearest projection over the whole
   * window, and the nearest among the matched piece and the two after it. The latter wins when it
   * is within tolerance and not more than 30 worse. The match is dropped when even the widened
   * tolerance is exceeded. It returns true when the matched piece changes, or while unmatched when
   * the distance changes, and also while an off-route hold is running, without touching the match.
   */
  private boolean matchPosition() {
    if (this.routeValid && this.pointsLoaded >= 2) {
      long segmentRemaining;
      long symbolRemaining;
      if (this.currentSymbol != null) {
        segmentRemaining = this.distanceToSegmentEnd;
        symbolRemaining = this.currentSymbol.segmentLength - this.distanceToSegmentEnd;
      } else {
        segmentRemaining = -1L;
        symbolRemaining = -1L;
      }
      // Without a current step both values are -1, so the fix counts as near the step ends and not
      // far from them.
      boolean nearSegmentEnds = !(segmentRemaining >= 100L && symbolRemaining >= 100L);
      boolean farFromEnds = segmentRemaining > 200L && symbolRemaining > 200L;

      int bestSegment = -1;
      int bestIndex = -1;
      long bestDistance = 0L;
      long bestX = 0L;
      long bestY = 0L;
      int nearSegment = -1;
      int nearIndex = -1;
      long nearDistance = 0L;
      long nearX = 0L;
      long nearY = 0L;
      int segment = 0;

      int dx = (int) (this.currentPoint.x - this.lastCheckPoint.x);
      int dy = (int) (this.currentPoint.y - this.lastCheckPoint.y);
      Trig.heading(dy, dx);

      // skip the match when barely moved and the heading is about the same
      if (this.speed < 10000 && this.currentIndex >= 0 && !this.jumpDetected) {
        int turn = this.heading - this.lastCheckHeading;
        // moved below 100 means a displacement under 100 projected units; example: dx 60 and dy 70
        // give 8500 / 100 = 85, which is skipped if the heading turned less than 4500.
        long moved = (dx * dx + dy * dy) / 100L;
        if (moved < 100L && turn > -4500 && turn < 4500) {
          return false;
        }
      }

      this.lastCheckPoint.x = this.currentPoint.x;
      this.lastCheckPoint.y = this.currentPoint.y;
      this.lastCheckHeading = this.heading;
      this.lastCheckTime = Utils.timeStamp();

      // Walk the steps up to bufferStart, so that segment matches the first window point.
      for (int i = 0; i < this.bufferStart; i++) {
        if (segment < this.segmentsLoaded - 1 && this.segments[segment + 1].startIndex == i) {
          segment++;
        }
      }

      // Window piece i runs from window point i to i + 1, with absolute index i + bufferStart.
      for (int i = 0; i < this.filledCount - 1; i++) {
        int index = i + this.bufferStart;
        if (segment < this.segmentsLoaded - 1 && this.segments[segment + 1].startIndex == index) {
          segment++;
        }
        this.segStart.x = this.pathXs[i];
        this.segStart.y = this.pathYs[i];
        this.segEnd.x = this.pathXs[i + 1];
        this.segEnd.y = this.pathYs[i + 1];
        // Zero-length pieces are skipped, since they have no direction to project onto.
        if (this.segEnd.x != this.segStart.x || this.segEnd.y != this.segStart.y) {
          Trig.projectOnSegment(this.currentPoint, this.segEnd, this.segStart, this.closestPoint);
          // The squared distance divided by 100 is in the squared /10 units that tolerance is
          // later squared in.
          long distance = Trig.distanceSquared(this.currentPoint, this.closestPoint) / 100L;
          // Using <= lets the later of two equally near pieces win.
          if (bestIndex == -1 || distance <= bestDistance) {
            bestSegment = segment;
            bestIndex = index;
            bestDistance = distance;
            bestX = this.closestPoint.x;
            bestY = this.closestPoint.y;
          }
          // candidates close to the previous match
          if (this.currentIndex >= 0
              && (index == this.currentIndex || index == this.currentIndex + 1 || index == this.currentIndex + 2)) {
            // Pieces ahead of the matched one get 100 off after a jump near the step end, and 100
            // added when the signal bonus is above 40.
            if (index != this.currentIndex) {
              if (this.jumpDetected && segmentRemaining < 100L) {
                distance = distance < 100L ? 0L : distance - 100L;
              }
              if (this.lookaheadBonus > 40) {
                distance += 100L;
              }
            }
            if (nearIndex == -1 || distance <= nearDistance) {
              nearSegment = segment;
              nearIndex = index;
              nearDistance = distance;
              nearX = this.closestPoint.x;
              nearY = this.closestPoint.y;
            }
          }
        }
      }

      // Example: attrA 30, lookaheadBonus 100 and speed 3000 give 150; a near candidate at 20000
      // beats a best one at 19990, because 20000 <= 22500 and 20000 < 19990 + 30.
      int tolerance = (bestSegment >= 0 ? this.segments[bestSegment].attrA : 0) + this.lookaheadBonus;
      if (this.speed < 5000) {
        tolerance += 20;
      }
      if (this.jumpDetected && !nearSegmentEnds) {
        tolerance = RecordStorage.jumpTolerance;
      }
      if (this.jumpRecovered && tolerance > 20) {
        tolerance -= 20;
      }
      // On the first step, away from its last 20 units, tollRate from the header widens the
      // tolerance.
      if (bestSegment == 0 && (segmentRemaining < 0L || segmentRemaining > 20L)) {
        tolerance += this.tollRate;
      }
      if (bestIndex < 0 || nearIndex >= 0 && nearDistance <= tolerance * tolerance && nearDistance < bestDistance + 30L) {
        bestSegment = nearSegment;
        bestIndex = nearIndex;
        bestDistance = nearDistance;
        bestX = nearX;
        bestY = nearY;
      }
      // Ramps get 150 more only after the candidate choice, so the extra affects just the
      // off-route test below.
      if (bestSegment >= 0 && this.segments[bestSegment].isRamp) {
        tolerance += 150;
      }
      if (bestIndex >= 0) {
        int offsetX = (int) (this.currentPoint.x - bestX);
        int offsetY = (int) (this.currentPoint.y - bestY);
        Trig.heading(offsetY, offsetX);
      }

      // Outside tolerance, an extra margin is picked by situation; it applies only for 10000
      // timestamp units from the moment it first becomes non-zero.
      if (bestIndex >= 0 && bestDistance > tolerance * tolerance) {
        long extra = 0L;
        if (this.wideTolerance) {
          extra = 500L;
        } else if (farFromEnds) {
          extra = 50L;
        } else if (this.speed < 10000) {
          extra = 5L;
        } else if (this.speed < 40000) {
          extra = 15L;
        } else if (this.speed < 80000) {
          extra = 30L;
        }
        if (extra > 0L && this.extraTolerance == 0L) {
          this.bonusUntil = Utils.timeStamp() + 10000;
        }
        this.extraTolerance = extra;
        if (this.bonusUntil > Utils.timeStamp()) {
          tolerance = (int) (tolerance + this.extraTolerance);
        }
        if (bestDistance > tolerance * tolerance) {
          bestIndex = -1;
          bestSegment = -1;
        }
      } else {
        this.extraTolerance = 0L;
      }

      // keep the old match for a short while before reporting off route
      if (bestIndex < 0 && this.currentIndex >= 0) {
        // excess is how far the squared distance exceeds the squared tolerance; the hold ends when
        // the deadline passes or excess grows more than 2500 beyond its starting value.
        long excess = bestDistance - tolerance * tolerance;
        if (!this.offRouteTiming) {
          this.offRouteDeadline = 1500 + Utils.timeStamp();
          this.offRouteLimit = 2500L + excess;
          this.offRouteTiming = true;
        }
        if (this.offRouteDeadline >= Utils.timeStamp() && this.offRouteLimit >= excess) {
          // Returning true here leaves currentIndex and currentSegment as they were.
          return true;
        }
      } else {
        this.offRouteTiming = false;
      }

      boolean changed = bestIndex != this.currentIndex;
      // While unmatched, a change in distance still counts as a change.
      if (bestIndex < 0 && this.lastBestDistance != bestDistance) {
        changed = true;
      }
      this.lastBestDistance = bestDistance;
      this.lastTarget.x = bestX / 10L;
      this.lastTarget.y = bestY / 10L;
      this.currentSegment = bestSegment;
      this.currentIndex = bestIndex;
      this.matchedPoint.x = bestX;
      this.matchedPoint.y = bestY;
      if (this.currentIndex >= 0) {
        // nextPoint is the end of the matched piece, read at its window position.
        this.nextPoint.x = this.pathXs[this.currentIndex - this.bufferStart + 1];
        this.nextPoint.y = this.pathYs[this.currentIndex - this.bufferStart + 1];
        this.lastIndex = this.currentIndex;
      }
      return changed;
    }
    return false;
  }

  /**
   * Chooses the symbol code to show for a step. Level 2, code 210, is used when the step is still
   * far away and long enough. Level 1, for some types at a moderate display distance, maps to a
   * type-specific alternative code. Level 0 keeps the step type. With update set, the level is
   * stored in symbolLevel and can only fall while symbolLevel is non-negative, so a step never
   * returns to a farther form. Example: type 72 with distance and length 6000 gives level 2 and
   * code 210.
   */
  private int symbolFor(SymbolInfo symbol, int distance, boolean update) {
    int type = symbol.type;
    int level = 0;
    switch (type) {
      case 6:
      case 7:
      case 8:
      case 9:
        if (distance - symbol.refSpeed >= 5000 && symbol.segmentLength >= 5500) {
          level = 2;
        }
        break;
      case 16:
      case 18:
      case 19:
      case 21:
      case 22:
      case 23:
      case 24:
      case 26:
      case 27:
      case 29:
      case 30:
      case 31:
      case 38:
      case 39:
        if (distance >= 1000 && symbol.segmentLength >= 2000) {
          level = 2;
          break;
        }
        // Level 1 tests displayDistance and lagDistance rather than the distance argument, so
        // getSymbol also reflects the live state here.
        if (this.displayDistance >= 600 + this.lagDistance && symbol.segmentLength >= 800) {
          level = 1;
        }
        break;
      case 17:
      case 20:
      case 25:
      case 28:
        // Exit thresholds come from RecordStorage settings rather than constants.
        if (distance >= RecordStorage.exitAnnounceDistance && symbol.segmentLength >= RecordStorage.exitMinLength) {
          level = 2;
        }
        break;
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
        if (distance - symbol.laneEnd >= 1000 && symbol.segmentLength >= 2000) {
          level = 2;
        }
        break;
      case 41:
      case 42:
      case 50:
      case 51:
        if (distance >= 4000 + this.lagDistance && symbol.segmentLength >= 4500) {
          level = 2;
        }
        break;
      case 48:
      case 49:
      case 55:
      case 56:
        if (distance >= 4000 + this.lagDistance && symbol.segmentLength >= RecordStorage.highwayMinLength) {
          level = 2;
        }
        break;
      case 53:
      case 54:
        if (distance >= 1500 && symbol.segmentLength >= 2000) {
          level = 2;
        }
        break;
      case 72:
        if (distance >= 5000 && symbol.segmentLength >= 5500) {
          level = 2;
        }
        break;
      default:
        break;
    }
    if (update) {
      if (this.symbolLevel >= 0 && level > this.symbolLevel) {
        level = this.symbolLevel;
      }
      this.symbolLevel = level;
    }
    if (level == 1) {
      switch (type) {
        case 6:
        case 8:
          type = 111;
          break;
        case 7:
        case 9:
          type = 112;
          break;
        case 16:
        case 23:
          type = 316;
          break;
        case 18:
          type = 318;
          break;
        case 19:
          type = 319;
          break;
        case 24:
        case 31:
          type = 324;
          break;
        case 26:
          type = 326;
          break;
        case 27:
          type = 327;
          break;
        case 33:
        case 37:
          type = 210;
          break;
        case 34:
          type = 112;
          break;
        case 35:
          type = 111;
          break;
        case 36:
          type = 110;
          break;
        case 41:
        case 42:
        case 50:
        case 51:
          type = 131;
          break;
        case 48:
        case 55:
          type = 133;
          break;
        case 49:
        case 56:
          type = 134;
          break;
        case 72:
          type = 210;
          break;
        default:
          break;
      }
    }
    if (level == 2) {
      type = 210;
    }
    return type;
  }

  /**
   * Distance shown for the next step: displayDistance less 100 for type 72, or less refSpeed when
   * that is set, never below 0. Off route or while arriving, it is the distance to the route end
   * instead. Example: displayDistance 350 and refSpeed 120 give 230.
   */
  public final long getDistance() {
    if (this.arrivalState == 0 && !isOffRoute()) {
      if (this.currentSymbol != null) {
        if (this.currentSymbol != null && this.currentSymbol.type == 72) {
          if (this.displayDistance > 100L) {
            return this.displayDistance - 100L;
          }
          return 0L;
        }
        if (this.currentSymbol.refSpeed > 0) {
          if (this.displayDistance > this.currentSymbol.refSpeed) {
            return this.displayDistance - this.currentSymbol.refSpeed;
          }
          return 0L;
        }
      }
      return this.displayDistance;
    }
    return getArrivalDistance();
  }

  /**
   * Classifies a step as if at its full length, without changing symbolLevel; it returns -1 for
   * null.
   */
  public final int getSymbol(SymbolInfo symbol) {
    if (symbol == null) {
      return -1;
    }
    return symbolFor(symbol, symbol.segmentLength, false);
  }

  /**
   * Turns currentGuide into the code to play now. It returns 0 when the stored guide is 0 or 2 or
   * there is no step. Within 30 of the lane section's end, types 16 and 24 are tagged 0x10000000
   * and other guides are cut to their low 15 bits. A guide that differs from the display type
   * while changed is set becomes type | 0x18000000. Between 100 and 210 the guide carries
   * announcement 100 (0x320000 is 100 << 15) and the exit number. A final symbol, an arrival state
   * or type 4 override all of this.
   */
  public final int getGuide(boolean changed) {
    if (this.currentGuide == -1) {
      this.currentGuide = computeAudioGuide();
    }
    if (this.currentGuide != 0 && this.currentGuide != 2 && this.currentSymbol != null) {
      int guide = this.currentGuide;
      int type = this.currentSymbol.displayType;
      // Example: getDistance 400, lagDistance 30 and laneEnd 200 give 170, inside the 100 to 210
      // band.
      int afterLanes = (int) getDistance() - this.lagDistance - this.currentSymbol.laneEnd;
      if (afterLanes <= 30) {
        switch (type) {
          case 16:
            guide = type | 268435456;
            break;
          case 24:
            guide = type | 268435456;
            break;
          default:
            guide = guide & 0x7fff;
            break;
        }
      } else if (guide != this.currentSymbol.displayType && changed) {
        guide = type | 402653184;
      } else if (afterLanes >= 100 && afterLanes <= 210) {
        guide = type | 0x320000 | this.currentSymbol.exitNumber << 10;
      }
      int result;
      if (isFinalSymbol()) {
        result = 11;
      } else if (this.arrivalState != 0) {
        result = this.arrivalState;
      } else if (type == 4) {
        result = 208;
      } else {
        if (guide != 500) {
          return guide;
        }
        result = type | 0x18000000;
      }
      return result;
    }
    return 0;
  }

  /**
   * Sets out to the projected point lying distance piece units along the window from its first
   * point, interpolating on the piece where that distance falls; it returns false past the last
   * piece. It first widens the window to the whole route and projects up to 20 more points.
   * Example: pieces of 100 and 50 with distance 120 give the point 20/50 of the way along the
   * second piece.
   */
  protected final boolean pointAtDistance(long distance, Vec2 out) {
    fillWindow();
    extendProjection(false);
    for (int i = 0; i < this.filledCount + 1; i++) {
      if (distance < this.segmentLengths[i]) {
        long startX;
        long startY;
        long endX;
        long endY;
        // The piece numbered routeSize runs from the last point to the route end, scaled back up
        // from routeEnd's /10 units.
        if (i == this.routeSize) {
          startX = this.pathXs[this.routeSize - 1];
          startY = this.pathYs[this.routeSize - 1];
          endX = 10L * this.routeEnd.x;
          endY = 10L * this.routeEnd.y;
        } else {
          startX = this.pathXs[i];
          startY = this.pathYs[i];
          endX = this.pathXs[i + 1];
          endY = this.pathYs[i + 1];
        }
        out.x = startX + distance * (endX - startX) / this.segmentLengths[i];
        out.y = startY + distance * (endY - startY) / this.segmentLengths[i];
        return true;
      }
      distance -= this.segmentLengths[i];
    }
    return false;
  }

  /**
   * Returns the step whose names or signs should be shown. The current step is returned when it
   * has the second name block, unless the display shows code 210. Otherwise it returns the first
   * step within 3000 of the position that has the first name block or signs. Example: 800 left on
   * the current step, then steps of 1500 and 1000, give totals 800, 2300 and 3300, so only two
   * steps are checked.
   */
  public final SymbolInfo getSignpost() {
    if (this.currentSegment < 0) {
      return null;
    }
    if (this.segments[this.currentSegment].hasNamesB) {
      if (this.displaySymbol == 210) {
        return null;
      }
      return this.segments[this.currentSegment];
    }
    int distance = 0;
    for (int j = this.currentSegment; j < this.segmentsLoaded; j++) {
      distance = j == this.currentSegment
          ? (int) (distance + this.distanceToSegmentEnd)
          : distance + this.segments[j].segmentLength;
      if (distance > 3000) {
        break;
      }
      if (this.segments[j].hasNamesA || this.segments[j].hasSigns) {
        return this.segments[j];
      }
    }
    return null;
  }

  /**
   * Returns the next step as a preview when its length is within the limit set for its kind
   * (junction, with or without signs on the current step, roundabout, or other). A limit of 0
   * disables it, and it is also suppressed while the current step is shown in another form than
   * its own type.
   */
  public final SymbolInfo getPreviewSymbol() {
    if (this.currentSegment >= 0 && this.currentSegment + 1 < this.segmentsLoaded) {
      int maxLength = this.segments[this.currentSegment + 1].isJunction
          ? (!this.currentSymbol.hasSigns ? RecordStorage.previewLengthJunction : RecordStorage.previewLengthJunctionSigned)
          : this.segments[this.currentSegment + 1].isRoundabout ? RecordStorage.previewLengthRoundabout : RecordStorage.previewLength;
      if (maxLength == 0) {
        return null;
      }
      if (this.displaySymbol != this.currentSymbol.type) {
        return null;
      }
      if (this.segments[this.currentSegment + 1].segmentLength > maxLength) {
        return null;
      }
      return this.segments[this.currentSegment + 1];
    }
    return null;
  }

  /**
   * Difference between the current heading and the heading of the piece about 50 units ahead,
   * cached until invalidateCaches. It starts from what is left of the matched piece and adds the
   * following piece lengths divided by 10, stopping at the window's end. Example: 20 left, then
   * pieces of 200 and 400, leave 30, then 10, then -30, so the piece two after the matched one is
   * used.
   */
  public final int getHeadingDiff() {
    if (!this.headingCacheValid) {
      // compare with the heading of the route about 50 m ahead
      int i = this.currentIndex - this.bufferStart;
      long covered = this.distanceToNextPoint;
      long remaining = 50L - covered;
      while (remaining > 0L && i + 1 < this.filledCount) {
        covered = this.segmentLengths[++i] / 10L;
        remaining -= covered;
      }
      this.cachedHeadingDiff = Trig.headingDiff(this.segmentHeadings[i], this.heading);
      this.headingCacheValid = true;
    }
    return this.cachedHeadingDiff;
  }

  /**
   * Returns the next step to announce together with the current one, when the limits for its kind
   * are both non-zero, the current step is shown in its own form, the type pair allows chaining,
   * the current turn is within maxDistance and the next step is at most maxLength long.
   */
  public final SymbolInfo getChainedSymbol() {
    if (this.currentSegment >= 0 && this.currentSegment + 1 < this.segmentsLoaded) {
      int maxDistance;
      int maxLength;
      if (this.segments[this.currentSegment + 1].isJunction) {
        maxDistance = RecordStorage.chainDistanceJunction;
        maxLength = RecordStorage.chainLengthJunction;
      } else {
        maxDistance = RecordStorage.chainDistance;
        maxLength = RecordStorage.chainLength;
      }
      if (maxDistance != 0 && maxLength != 0) {
        if (this.displaySymbol != this.currentSymbol.type) {
          return null;
        }
        if (SymbolInfo.blocksChaining(this.currentSymbol.type)
            && !SymbolInfo.allowsChaining(this.segments[this.currentSegment + 1].type)) {
          return null;
        }
        if (this.distanceToSegmentEnd > maxDistance) {
          return null;
        }
        if (this.segments[this.currentSegment + 1].segmentLength > maxLength) {
          return null;
        }
        return this.segments[this.currentSegment + 1];
      }
      return null;
    }
    return null;
  }

  /**
   * Rounds a distance up to a multiple of 10 below 500 and of 100 from 500, clamping negatives to
   * 0. When previous is given and the new value is higher by less than two steps, previous is
   * kept. Examples: 1234 gives 1300; 437 gives 440, but with previous 430 it stays 430.
   */
  private static long roundDistance(long distance, long previous) {
    int step = distance < 500L ? 10 : 100;
    long rounded = step * ((distance + step - 1L) / step);
    if (rounded < 0L) {
      rounded = 0L;
    }
    // avoid jumping back up by less than two steps
    if (previous >= 0L && rounded > previous && rounded - previous < 2 * step) {
      rounded = previous;
    }
    return rounded;
  }

  /**
   * Distance to the route end, cached until invalidateCaches: the value stored by updateArrival
   * once arriving, otherwise the straight line from projectedPoint to routeEnd.
   */
  private long getArrivalDistance() {
    if (!this.distanceCacheValid) {
      if (this.arrivalState != 0) {
        this.cachedDistance = this.arrivalDistance;
      } else {
        this.cachedDistance = Trig.distance(this.routeEnd, this.projectedPoint);
      }
      this.distanceCacheValid = true;
    }
    return this.cachedDistance;
  }

  /**
   * Outside whole-route mode, moves the window back to the route start with up to 100 points. It
   * rebuilds when the window starts after point 0 or more than 10 before it, when it would grow by
   * more than 30 at the end, or when it is empty; otherwise the window is kept. Example: a window
   * starting at 40 gives startShift -40 and is rebuilt from 0.
   */
  private void resetWindow(int x, int y) {
    if (this.needsReset) {
      fillWindow();
      return;
    }
    int size = 100 < this.pointsLoaded ? 100 : this.pointsLoaded;
    if (0 != this.windowStart || size != this.windowSize) {
      int startShift = -this.windowStart;
      int endShift = size - (this.windowStart + this.windowSize);
      if (startShift > 10 || startShift < 0 || endShift > 30 || this.windowSize == 0) {
        this.windowStart = 0;
        this.windowSize = size;
        rebuildBuffers();
      }
    }
  }

  /**
   * Brings derived state up to date after a load. With a fix it reruns update; before any fix it
   * places the position on the first route point with zero speed and heading. Clearing
   * lastCheckTime keeps that placement from counting as a recent update.
   */
  public final void refresh() {
    if (this.routeValid) {
      if (this.positionReceived) {
        update();
      } else if (this.pointsLoaded > 1) {
        resetWindow(this.pointXs[0], this.pointYs[0]);
        extendProjection(false);
        setPosition(this.pointXs[0], this.pointYs[0], this.pathXs[0], this.pathYs[0], 0, 0, false, 0L, 0L);
        this.lastCheckTime = 0;
      }
      resetRemaining();
    }
  }

  public final boolean isNearDestination() {
    if (this.arrivalState != 308 && this.arrivalState != 208) {
      return false;
    }
    return true;
  }

  public final boolean hasArrived() {
    if (this.arrivalState == 308) {
      return true;
    }
    return false;
  }

  /**
   * True unless a real step (not the sentinel) is matched and its record is set.
   */
  public final boolean isOffRoute() {
    if (this.currentSegment >= 0 && this.currentSegment < this.segmentCount && this.currentSymbol != null) {
      return false;
    }
    return true;
  }

  public final boolean isCurrentRamp() {
    if (this.currentSymbol != null && this.currentSymbol.isRamp) {
      return true;
    }
    return false;
  }

  private boolean isFinalSymbol() {
    if (this.displaySymbol != 210 && this.displaySymbol != 108) {
      return false;
    }
    return true;
  }

  /**
   * Makes the window cover every loaded point from 0; it rebuilds only on a difference, so
   * repeated calls are cheap.
   */
  private void fillWindow() {
    if (this.windowSize != this.pointsLoaded || this.windowStart != 0) {
      this.windowSize = this.pointsLoaded;
      this.windowStart = 0;
      rebuildBuffers();
    }
  }

  /**
   * Projects up to 20 more window points, or all remaining ones when all is set, adding their
   * piece lengths and headings. It then fixes the measured length of each step lying fully inside
   * the projected part, and recomputes each step's distance to the route end and its mark delta.
   * Example: step lengths 300, 200 and 100 give distanceAfter 300, 100 and 0 and totalDistance
   * 600.
   */
  private void extendProjection(boolean all) {
    int count = this.windowSize - this.filledCount;
    if (count <= 0) {
      return;
    }
    // at most 20 points per call unless everything is requested
    if (count > 20 && !all) {
      count = 20;
    }
    int from = this.filledCount;
    int to = this.filledCount + count;
    this.filledCount = to;

    // One point past to is projected, so the last new piece has both ends.
    for (int i = from; i < to + 1; i++) {
      tmpPoint.setLatLon(this.pointXs[i], this.pointYs[i]);
      this.pathXs[i] = tmpPoint.getEasting();
      this.pathYs[i] = tmpPoint.getNorthing();
    }

    for (int i = from; i < to; i++) {
      this.segEnd.x = this.pathXs[i + 1];
      this.segEnd.y = this.pathYs[i + 1];
      this.segStart.x = this.pathXs[i];
      this.segStart.y = this.pathYs[i];
      this.segmentLengths[i] = (int) Trig.distance(this.segEnd, this.segStart);
    }

    if (to >= this.pointsLoaded) {
      this.segmentLengths[this.pointsLoaded] = this.segmentLengths[this.pointsLoaded - 1];
    }

    for (int i = from; i < to; i++) {
      int dx = this.pathXs[i + 1] - this.pathXs[i];
      int dy = this.pathYs[i + 1] - this.pathYs[i];
      this.segmentHeadings[i] = Trig.heading(dy, dx);
    }

    for (int i = 0; i < this.segmentsLoaded; i++) {
      // Only steps whose next start is known (parsed, or the sentinel once all steps are loaded)
      // and lies within the projected part are measured, each only once.
      if (!this.segments[i].lengthDone
          && (i + 1 < this.segmentsLoaded || this.segmentsLoaded == this.segmentCount)
          && this.segments[i].startIndex >= this.bufferStart
          && this.segments[i + 1].startIndex <= this.bufferStart + this.filledCount) {
        int length = 0;
        for (int k = this.segments[i].startIndex; k < this.segments[i + 1].startIndex; k++) {
          length += this.segmentLengths[k];
        }
        this.segments[i].segmentLength = length / 10;
        this.segments[i].lengthDone = true;
      }
    }

    int after = 0;
    for (int i = this.segmentCount - 1; i >= 0; i--) {
      this.segments[i].distanceAfter = after;
      after += this.segments[i].segmentLength;
      this.segments[i].distanceMarkDelta = this.segments[i].distanceMark - this.segments[i + 1].distanceMark;
    }
    this.totalDistance = after;
    this.totalMark = this.segments[0].distanceMark;
    // Remaining distance depends on these lengths, so it is recomputed here.
    resetRemaining();
  }

  /**
   * Reallocates the window arrays for the current windowSize. When the buffer start is unchanged
   * and the projected prefix fits, that prefix is copied over; otherwise projection restarts at
   * windowStart with nothing filled. The first batch is then projected, and timestamps for each
   * phase go into CMidlet.bufferTimes.
   */
  private void rebuildBuffers() {
    CMidlet.bufferTimes[0] = Utils.timeStamp();
    int[] xs = new int[this.windowSize + 1];
    int[] ys = new int[this.windowSize + 1];
    long[] lengths = new long[this.windowSize + 1];
    int[] headings = new int[this.windowSize];
    if (this.filledCount > 0 && this.bufferStart == this.windowStart && this.filledCount <= this.windowSize) {
      for (int i = 0; i < this.filledCount; i++) {
        xs[i] = this.pathXs[i];
        ys[i] = this.pathYs[i];
        lengths[i] = this.segmentLengths[i];
        headings[i] = this.segmentHeadings[i];
      }
    } else {
      this.bufferStart = this.windowStart;
      this.filledCount = 0;
    }
    this.pathXs = xs;
    this.pathYs = ys;
    this.segmentLengths = lengths;
    this.segmentHeadings = headings;
    CMidlet.bufferTimes[1] = Utils.timeStamp();
    extendProjection(false);
    CMidlet.bufferTimes[2] = Utils.timeStamp();
  }

  /**
   * Restarts the search for the smallest remaining distance and recomputes the distance from the
   * point after the current one to the route end.
   */
  private void resetRemaining() {
    this.minRemaining = -1L;
    if (this.currentIndex >= 0) {
      this.remainingRouteDistance = segmentCost(this.currentIndex + 1, this.routeSize);
    }
  }

  /**
   * Drops the match and arrival state and sets currentGuide to 500. The check point is set to the
   * current fix, and lastCheckTime is cleared.
   */
  protected final void resetPosition() {
    this.updated = false;
    this.currentSegment = -1;
    this.currentIndex = -1;
    this.lastIndex = -1;
    this.offRouteTiming = false;
    this.minRemaining = -1L;
    this.distanceIncreasing = false;
    this.lastCheckTime = 0;
    this.lastCheckPoint.x = this.currentPoint.x;
    this.lastCheckPoint.y = this.currentPoint.y;
    this.lastCheckHeading = this.heading;
    this.arrivalState = 0;
    this.currentGuide = 500;
  }

  /**
   * Empties the window so the next rebuild starts from nothing.
   */
  private void resetBuffers() {
    this.speedLimit = 0;
    this.windowSize = 0;
    this.windowStart = 0;
    this.filledCount = 0;
    this.bufferStart = 0;
  }

  /**
   * Loads or extends a route and returns whether it is valid. A different array is parsed from its
   * start, stage by stage, stopping at the first failure and timing each stage into
   * CMidlet.loadTimes. The same array means more bytes arrived, so parsing resumes at dataStart
   * with the previous validity. A new route resets the window and position, while a grown one only
   * clears cached distances. refresh then recomputes the derived state.
   */
  public final synchronized boolean load(byte[] data, int length) {
    boolean isNew = this.rawData != data;
    this.rawData = data;
    this.availableLength = length;
    boolean ok;
    if (isNew) {
      CMidlet.loadTimes[0] = Utils.timeStamp();
      this.readPos = 0;
      CMidlet.loadTimes[1] = Utils.timeStamp();
      ok = checkHeader(data);
      CMidlet.loadTimes[2] = Utils.timeStamp();
      if (ok) {
        ok = parseHeader();
      }
      CMidlet.loadTimes[3] = Utils.timeStamp();
      if (ok) {
        ok = parseSpeedLimits();
      }
      CMidlet.loadTimes[4] = Utils.timeStamp();
      if (ok) {
        ok = parseTurns(false);
      }
      CMidlet.loadTimes[5] = Utils.timeStamp();
      if (ok) {
        ok = parsePoints(false);
      }
      CMidlet.loadTimes[6] = Utils.timeStamp();
    } else {
      this.readPos = this.dataStart;
      ok = this.routeValid;
    }

    // the data may still be arriving; the trailing parts are parsed once present
    boolean allPoints = this.availableLength > this.dataLength || this.dataLength == this.rawData.length;
    // Trailing points follow the trailing steps, so having all points implies having all steps.
    boolean allSegments = this.availableLength > this.dataStart || allPoints;
    if (allSegments) {
      if (ok && this.lateStepCount > 0) {
        ok = parseTurns(true);
      }
      this.segmentsLoaded = this.segmentCount;
    } else {
      this.segmentsLoaded = this.segmentCount - this.lateStepCount;
    }
    if (allPoints) {
      if (ok && this.latePointCount > 0) {
        ok = parsePoints(true);
      }
      this.pointsLoaded = this.routeSize;
    } else {
      this.pointsLoaded = this.routeSize - this.latePointCount;
    }

    if (ok) {
      if (isNew) {
        loadCount++;
        resetBuffers();
        resetPosition();
      } else {
        this.remainingDistance = -1L;
        this.currentMark = -1;
        invalidateCaches();
      }
    }
    this.segmentsComplete = allSegments;
    this.pointsComplete = allPoints;
    this.routeValid = ok;
    refresh();
    return this.routeValid;
  }

  /**
   * Decides whether a step's names or signs are shown now. The second name block is always shown.
   * Another step must be the next one, at most 3000 long, and within 500 of the current turn. In
   * every case the current turn must be within 3000.
   */
  public final boolean isSignpostVisible(SymbolInfo symbol) {
    if (symbol == null) {
      return false;
    }
    if (symbol.hasNamesB) {
      return true;
    }
    if (symbol != this.segments[this.currentSegment]) {
      if (symbol.segmentLength > 3000 || symbol != this.segments[this.currentSegment + 1]) {
        return false;
      }
      if (this.distanceToSegmentEnd > 500L) {
        return false;
      }
    }
    if (this.distanceToSegmentEnd > 3000L) {
      return false;
    }
    return true;
  }

  /**
   * Builds the audio guide code from the current step and the distance left. It returns 0 without
   * a route, 2 off route, and the arrival state while arriving. Otherwise a state is picked from
   * distance bands per type group, each enabled by a RecordStorage setting, and bounded by the
   * previous state. It is mapped to an announcement and packed as type | announcement << 15, with
   * the sign bit as a flag and, for type 33, the exit number from bit 10.
   */
  private int computeAudioGuide() {
    int announcement = 0;
    int flag = 0;
    boolean hasLanes = false;
    boolean noLanes = false;
    if (!this.routeValid) {
      return 0;
    }
    if (isOffRoute()) {
      return 2;
    }
    if (this.arrivalState != 0) {
      return this.arrivalState;
    }
    // Lag converts the distance left into the distance at which the announcement will be heard.
    int remain = (int) this.distanceToSegmentEnd - this.lagDistance;
    int length = this.currentSymbol.segmentLength;
    int type = this.currentSymbol.displayType;
    // Types 38 and 39 are announced as 24/26 and 16/18, depending on whether subType is below 13.
    if (type == 38) {
      type = this.currentSymbol.subType < 13 ? 24 : 26;
    }
    if (type == 39) {
      type = this.currentSymbol.subType < 13 ? 16 : 18;
    }
    // In simulation, ferries are announced at once and motorway steps with zones use the first
    // zone distance.
    if (Navigator.getInstance().isSimulating()) {
      if (this.currentSymbol.isFerry) {
        remain = 0;
      } else if (this.currentSymbol.isMotorway && this.currentSymbol.zoneCount != 0) {
        remain = this.currentSymbol.zoneDistances[0];
      }
    }

    // 9999 means nothing to announce
    int state = 9999;
    switch (type) {
      case 6:
      case 7:
      case 8:
      case 9:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39: {
        // Distances are measured to the start of the reference or lane section rather than to the
        // step's end.
        length -= this.currentSymbol.refSpeed + this.currentSymbol.laneEnd;
        remain -= this.currentSymbol.refSpeed + this.currentSymbol.laneEnd;
        // After a junction step, the turn uses its own bands and settings.
        boolean afterJunction = this.currentSegment > 0 && this.segments[this.currentSegment - 1].isJunction;
        hasLanes = this.currentSymbol.laneEnd > 0;
        noLanes = !hasLanes;
        if (afterJunction) {
          if (remain <= 100 && (RecordStorage.junctionTurnAnnouncements[0] || RecordStorage.junctionTurnAnnouncements[1])) {
            state = 1;
          }
          if (state == 9999 && RecordStorage.junctionTurnAnnouncements[3]) {
            if (length > 610 && remain < 610) {
              state = 600;
            } else if (length > 510 && remain < 510) {
              state = 500;
            } else if (length > 410 && remain < 410) {
              state = 400;
            } else if (length > 310 && remain < 310) {
              state = 300;
            }
          }
          // Once a band is hit on a long step, anything under 310 is reported as 300.
          if (state < 9999 && length >= 610 && remain < 310 && RecordStorage.junctionTurnAnnouncements[2]) {
            state = 300;
          }
          if (state == 9999 && length >= 2000 && remain < 1510 && RecordStorage.junctionTurnAnnouncements[4]) {
            state = 8888;
          }
        } else if (hasLanes) {
          if (remain <= 85 && RecordStorage.laneTurnAnnouncements[0]) {
            state = 1;
          }
          if (state == 9999 && length > 210 && remain < 210 && RecordStorage.laneTurnAnnouncements[1]) {
            state = 200;
          }
          if (state == 9999 && length > 410 && remain < 410 && RecordStorage.laneTurnAnnouncements[2]) {
            state = 400;
          }
          if (state == 9999 && RecordStorage.laneTurnAnnouncements[3]) {
            if (length > 710 && remain < 710) {
              state = 700;
            } else if (length > 610 && remain < 610) {
              state = 600;
            }
          }
          if (state == 9999 && length >= 2000 && remain < 1510 && RecordStorage.laneTurnAnnouncements[4]) {
            state = 8888;
          }
        } else {
          if (remain <= 50 && RecordStorage.turnAnnouncements[0]) {
            state = 1;
          }
          if (state == 9999 && length > 210 && remain < 210 && RecordStorage.turnAnnouncements[1]) {
            state = 200;
          }
          if (state == 9999 && length > 410 && remain < 410 && RecordStorage.turnAnnouncements[2]) {
            state = 400;
          }
          if (state == 9999 && RecordStorage.turnAnnouncements[3]) {
            if (length > 710 && remain < 710) {
              state = 700;
            } else if (length > 610 && remain < 610) {
              state = 600;
            }
          }
          if (state == 9999 && length >= 2000 && remain < 1510 && RecordStorage.turnAnnouncements[4]) {
            state = 8888;
          }
        }
        // Example: refSpeed 60 gives a hold of 55, so within 55 of the turn the state becomes 0.
        if (state < 9999 && this.currentSymbol.refSpeed > 20 && Settings.suppressNearReference) {
          int hold = this.currentSymbol.refSpeed > 100 ? 50 : this.currentSymbol.refSpeed - 5;
          if (this.distanceToSegmentEnd - this.lagDistance < hold) {
            state = 0;
          }
        }
        // Lane widths below 12 hold 10, above 100 hold 50, and otherwise hold width - 5.
        if (state < 9999 && hasLanes && Settings.suppressNearLanes) {
          int hold = this.currentSymbol.laneWidth < 12
              ? 10
              : this.currentSymbol.laneWidth > 100 ? 50 : this.currentSymbol.laneWidth - 5;
          if (this.distanceToSegmentEnd - this.lagDistance < hold) {
            state = 0;
          }
        }
        break;
      }
      case 41:
      case 42:
      case 50:
      case 51:
        if (remain <= 300 && RecordStorage.motorwayAnnouncements[0]) {
          state = 1;
        }
        if (state == 9999 && remain <= 700 && RecordStorage.motorwayAnnouncements[1]) {
          state = 2;
        }
        if (state == 9999 && length > 1520 && remain <= 1520 && RecordStorage.motorwayAnnouncements[2]) {
          state = 1500;
        }
        if (state == 9999 && length >= 3020 && remain < 3020 && RecordStorage.motorwayAnnouncements[3]) {
          state = 3000;
        }
        break;
      case 48:
      case 49:
      case 55:
      case 56:
        if (this.currentSymbol.signFlag) {
          if (length >= 110 && remain < 110 && RecordStorage.signedExitAnnouncements[0]) {
            state = 1;
          }
          if (state == 9999 && RecordStorage.signedExitAnnouncements[2]) {
            if (length >= 610 && remain < 610) {
              state = 600;
            } else if (length >= 510 && remain < 510) {
              state = 500;
            } else if (length >= 410 && remain < 410) {
              state = 400;
            }
          }
          if (state < 9999 && length >= 610 && remain < 310 && RecordStorage.signedExitAnnouncements[1]) {
            state = 300;
          }
          if (state == 9999 && length >= 3000 && remain <= 3500 && RecordStorage.signedExitAnnouncements[3]) {
            state = 8888;
          }
          break;
        }
        if (RecordStorage.exitAnnouncements[1]) {
          if (length >= 710 && remain < 710) {
            state = 700;
          } else if (length >= 610 && remain < 610) {
            state = 600;
          } else if (length >= 510 && remain < 510) {
            state = 500;
          } else if (length >= 410 && remain < 410) {
            state = 400;
          }
        }
        if (state < 9999 && length >= 610 && remain < 310 && RecordStorage.exitAnnouncements[0]) {
          state = 300;
        }
        if (state == 9999 && length > 1520 && remain <= 1520 && RecordStorage.exitAnnouncements[2]) {
          state = 1500;
        }
        if (state == 9999 && length >= 3000 && remain <= 3500 && RecordStorage.exitAnnouncements[3]) {
          state = 3000;
        }
        break;
      case 53:
      case 54:
        if (length >= 210 && remain < 210 && RecordStorage.forkAnnouncements[0]) {
          state = 200;
        }
        if (state == 9999 && length >= 410 && remain < 410 && RecordStorage.forkAnnouncements[1]) {
          state = 400;
        }
        if (state == 9999 && length >= 610 && remain < 610 && RecordStorage.forkAnnouncements[2]) {
          state = 600;
        }
        if (state == 9999 && length >= 2000 && remain < 1510 && RecordStorage.forkAnnouncements[3]) {
          state = 8888;
        }
        break;
      case 72:
        if (length >= 110 && remain < 110 && RecordStorage.specialAnnouncements[0]) {
          state = 1;
        }
        if (state == 9999 && length >= 210 && remain < 210 && RecordStorage.specialAnnouncements[1]) {
          state = 2;
        }
        if (state == 9999 && length >= 410 && remain < 410 && RecordStorage.specialAnnouncements[2]) {
          state = 4;
        }
        if (state == 9999 && length >= 610 && remain < 610 && RecordStorage.specialAnnouncements[3]) {
          state = 6;
        }
        if (state == 9999 && length >= 3000 && remain < 1510 && RecordStorage.specialAnnouncements[4]) {
          state = 8888;
        }
        break;
      default:
        break;
    }

    // never go back to an announcement further away than the last one
    if (this.lastGuideState >= 0 && state > this.lastGuideState) {
      state = this.lastGuideState;
    }
    // Example: after 400, a computed 700 stays 400, and so does 9999, so the last announcement
    // persists until the step changes.
    this.lastGuideState = state;

    // States 0, 1, 2 and 8888 map to small announcement numbers, other states are used directly,
    // and 9999 turns the type into 500.
    switch (state) {
      case 0:
        announcement = 2;
        break;
      case 1:
        announcement = 0;
        break;
      case 2:
        announcement = 5;
        break;
      case 8888:
        announcement = 1;
        break;
      case 9999:
        type = 500;
        break;
      default:
        announcement = state;
        break;
    }
    // Example: with no lanes and attrB 1, only announcements 0 and 400 leave the flag clear.
    if (noLanes && (this.currentSymbol.attrB <= 2
        ? announcement != 0 && announcement != 400
        : announcement != 0 && announcement != 200 && announcement != 400)) {
      flag = Integer.MIN_VALUE;
    }
    if (hasLanes && announcement != 0 && announcement != 200 && announcement != 400) {
      flag = Integer.MIN_VALUE;
    }
    boolean withLaneInfo = state != 0 && type == 33;
    // Example: type 24 with announcement 400 and no flag gives 24 | 13107200 = 13107224; the
    // largest announcement, 3000, still fits below the sign bit.
    int guide = type | (announcement << 15 | flag);
    if (withLaneInfo) {
      guide |= this.currentSymbol.exitNumber << 10;
    }
    // Logged only when the code changes, so repeated updates do not flood the output.
    if (this.lastLoggedGuide != guide) {
      System.out.println(new StringBuffer().append("-AUDIOGUIDE   state=").append(state).append("  guide=")
          .append(Utils.toHex(guide)).append("  input=").append(this.currentSymbol.type).append(" disttoturn=")
          .append(length).append(" remain=").append(remain).append(" ==========================").toString());
      this.lastLoggedGuide = guide;
    }
    return guide;
  }

  /**
   * Keeps the window around the match. Without a match it falls back to the route start. It slides
   * when the match is within 10 points of the window end, past point 10, and more points exist.
   * Example: a window of 100 from 0, match at 95 and 300 points loaded give a new window from 85
   * of 100 points.
   */
  private void updateWindow() {
    if (this.needsReset) {
      fillWindow();
      return;
    }
    if (this.currentIndex < 0) {
      resetWindow((int) this.rawPoint.x, (int) this.rawPoint.y);
      return;
    }
    if (this.currentIndex + 10 > this.windowStart + this.windowSize && this.currentIndex > 10
        && this.windowStart + this.windowSize < this.pointsLoaded) {
      int start = this.currentIndex - 10;
      int size = start + 100 < this.pointsLoaded ? 100 : this.pointsLoaded - start;
      this.windowStart = start;
      this.windowSize = size;
      rebuildBuffers();
    }
  }

  /**
   * Stores the heading and detects jumps. A change above 2000 from the previous heading, counted
   * only for recent updates, sets jumpDetected, which is cleared on the second following call. On
   * clearing, jumpRecovered is set when the match stayed on the same step within 20 of its end at
   * speed above 10000. It lasts 5 more calls or until the step changes.
   */
  private void updateHeading(int heading) {
    this.heading = heading;
    if (!this.recentUpdate) {
      this.headingDelta = 0;
    } else {
      this.headingDelta = Trig.headingDiff(this.heading, this.prevHeading);
    }
    if (this.headingDelta < 0) {
      this.headingDelta = -this.headingDelta;
    }
    // a sudden large heading change is treated as a position jump
    if (this.headingDelta > 2000) {
      this.jumpDetected = true;
      this.jumpTimer = 2;
      this.jumpIndex = this.currentSegment;
    }
    if (this.jumpDetected && this.jumpTimer-- <= 0) {
      this.jumpDetected = false;
      this.jumpRecovered = this.jumpIndex == this.currentSegment && this.distanceToSegmentEnd < 20L && this.speed > 10000;
      this.jumpCooldown = 5;
    }
    if (this.jumpRecovered && this.jumpCooldown-- <= 0 || this.jumpIndex != this.currentSegment) {
      this.jumpRecovered = false;
    }
    this.prevHeading = this.heading;
  }

  /**
   * Display symbol: 0 without a route, 2 off route, the arrival state while arriving, otherwise
   * symbolFor at the exact distance to the step end, recording its level.
   */
  private int computeSymbol() {
    if (!this.routeValid) {
      return 0;
    }
    if (isOffRoute()) {
      return 2;
    }
    if (this.arrivalState != 0) {
      return this.arrivalState;
    }
    return symbolFor(this.currentSymbol, (int) this.distanceToSegmentEnd, true);
  }

  /**
   * Updates the distance mark and the remaining distance. The mark moves in proportion to the
   * rounded step distance; example: markDelta 12, length 600 and displayDistance 300 give progress
   * 6. The remaining distance is then rounded for display.
   */
  private void updateProgress() {
    if (this.currentSymbol.segmentLength > 0) {
      this.markProgress = (int) (this.displayDistance * this.markDelta / this.currentSymbol.segmentLength);
    } else {
      this.markProgress = 0;
    }
    this.currentMark = this.nextMark + this.markProgress;
    this.remainingDistance = this.remainingRouteDistance + this.distanceToNextPoint;
    if (this.minRemaining < 0L || this.minRemaining > this.remainingDistance) {
      this.minRemaining = this.remainingDistance;
    }
    // Growing more than 100 past the smallest remaining distance seen flags the driver as moving
    // away; updateMatch then drops the match.
    this.distanceIncreasing = this.remainingDistance - this.minRemaining > 100L;
    this.remainingDistance = roundDistance(this.remainingDistance, -1L);
  }

  /**
   * Advances arrival once it has begun: 108 becomes 208 and starts tracking the closest approach,
   * and 208 becomes 308 within 5 of the end or when moving away by more than 5 while closer than
   * 100. Example: startDelay 30, distance 80 and closest 40 give adjusted 50, which is 10 past the
   * closest, so the state becomes 308. It returns whether the state or distance changed.
   */
  private boolean updateArrival() {
    long previousState = this.arrivalState;
    long previousDistance = this.arrivalDistance;
    long distance = Trig.distance(this.routeEnd, this.projectedPoint);
    long adjusted = distance - (this.startDelay > 100 ? 50L : this.startDelay);
    if (this.arrivalState == 108) {
      this.arrivalState = 208;
      this.closestArrival = adjusted;
    }
    if (this.arrivalState == 208) {
      if (adjusted >= 5L) {
        if (this.closestArrival > adjusted) {
          this.closestArrival = adjusted;
        }
        // moving away again close to the destination counts as arrived
        if (adjusted - this.closestArrival > 5L && adjusted < 100L) {
          this.arrivalState = 308;
        }
      } else {
        this.arrivalState = 308;
      }
    }
    this.remainingDistance = -1L;
    this.arrivalDistance = distance;
    if (previousState == this.arrivalState && previousDistance == this.arrivalDistance) {
      return false;
    }
    return true;
  }

  /**
   * Sets lookaheadBonus from how long the signal has been reliable and strong: the shorter the
   * time, the larger the bonus. The strong bonus counts only after 20000 of reliability. Example:
   * reliableFor 25000 and strongFor 3000 give 20 + 50 = 70.
   */
  private void updateTolerance(long reliableFor, long strongFor) {
    int bonus = 0;
    if (reliableFor < 5000L) {
      bonus += 100;
    } else if (reliableFor < 10000L) {
      bonus += 70;
    } else if (reliableFor < 20000L) {
      bonus += 40;
    } else if (reliableFor < 45000L) {
      bonus += 20;
    } else {
      bonus += 10;
    }
    if (reliableFor >= 20000L) {
      if (strongFor < 5000L) {
        bonus += 50;
      } else if (strongFor < 10000L) {
        bonus += 40;
      } else if (strongFor < 20000L) {
        bonus += 20;
      }
    }
    this.lookaheadBonus = bonus;
  }

  /**
   * Runs matchPosition and derives the step data from the result. On a change it sets the step,
   * the distances to its end and to the route end, the distance marks and the speed limit of the
   * range containing the point. It then updates the rounded display distance, with hysteresis only
   * within the same step. It returns whether the step, display distance or moving-away flag
   * changed.
   */
  private boolean updateMatch() {
    int previousSegment = this.currentSegment;
    long previousDisplay = this.displayDistance;
    boolean previousIncreasing = this.distanceIncreasing;
    boolean changed = matchPosition();
    if (changed) {
      if (this.currentSegment >= 0) {
        this.currentSymbol = this.segments[this.currentSegment];
        int nextStart = this.segments[this.currentSegment + 1].startIndex;
        this.segmentDistance = segmentCost(this.currentIndex + 1, nextStart);
        this.remainingRouteDistance = segmentCost(this.currentIndex + 1, this.routeSize);
        if (this.currentSegment + 1 < this.segmentCount) {
          this.nextMark = this.segments[this.currentSegment + 1].distanceMark;
          this.markDelta = this.currentSymbol.distanceMark - this.nextMark;
        } else {
          this.nextMark = 0;
          this.markDelta = this.currentSymbol.distanceMark;
        }
        this.markProgress = this.markDelta;
        int range;
        for (range = 0; range < this.speedLimitStarts.length - 1 && this.currentIndex >= this.speedLimitStarts[range + 1]; range++) {
        }
        // The search takes the last range whose start is not after currentIndex, defaulting to
        // range 0.
        this.speedLimit = this.speedLimits[range];
      } else {
        this.currentSegment = -1;
        this.currentSymbol = null;
        this.currentIndex = -1;
        this.speedLimit = 0;
      }
    }
    if (isOffRoute()) {
      this.distanceToNextPoint = 0L;
      this.distanceToSegmentEnd = 0L;
    } else {
      this.distanceToNextPoint = Trig.distance(this.matchedPoint, this.nextPoint) / 10L;
      this.distanceToSegmentEnd = this.segmentDistance + this.distanceToNextPoint;
      if (previousSegment != this.currentSegment) {
        this.displayDistance = roundDistance(this.distanceToSegmentEnd - this.distanceOffset, -1L);
      } else {
        this.displayDistance = roundDistance(this.distanceToSegmentEnd - this.distanceOffset, previousDisplay);
      }
      updateProgress();
      // Moving away from the route end counts as off route, even when a piece matched.
      if (this.distanceIncreasing) {
        this.currentSegment = -1;
        this.currentSymbol = null;
        this.currentIndex = -1;
      }
      changed = previousSegment != this.currentSegment || previousDisplay != this.displayDistance
          || previousIncreasing != this.distanceIncreasing;
    }
    return changed;
  }

  /**
   * Runs one guidance step and returns change bits. Before arrival it slides and extends the
   * window, matches the fix, and starts arrival on the last step (type 4) once within the arrival
   * radius with all steps loaded. During arrival it only tracks the distance to the end. A step
   * change resets symbolLevel and lastGuideState, and the guide and symbol are recomputed.
   */
  private int update() {
    // Only a fix taken within 5000 of the previous check, at a different position, counts as
    // recent for jump detection.
    this.recentUpdate = this.lastCheckTime != 0 && Utils.timeStamp() - this.lastCheckTime < 5000;
    if (this.currentPoint.x == this.lastCheckPoint.x && this.currentPoint.y == this.lastCheckPoint.y) {
      this.recentUpdate = false;
    }
    int previousSymbol = this.displaySymbol;
    int previousGuide = this.currentGuide;
    int previousSegment = this.currentSegment;
    boolean changed = false;
    if (this.arrivalState == 0) {
      updateWindow();
      extendProjection(false);
      if (updateMatch()) {
        changed = true;
        if (!isOffRoute() && this.currentSymbol.type == 4) {
          // Example: startDelay 40 gives a radius of 140; above 100 the radius stays at 100.
          int arrivalRadius = this.startDelay > 100 ? 100 : 100 + this.startDelay;
          if (this.remainingDistance < arrivalRadius && this.segmentsComplete) {
            this.arrivalState = 108;
            updateArrival();
          }
        }
      }
    } else {
      changed = updateArrival();
    }
    if (previousSegment != this.currentSegment) {
      this.symbolLevel = -1;
      this.lastGuideState = -1;
    }
    // result bits: 1 symbol, 2 guide, 8 position changed
    int result = 0;
    this.currentGuide = computeAudioGuide();
    if (previousGuide != this.currentGuide) {
      result = 2;
    }
    if (changed) {
      invalidateCaches();
      this.displaySymbol = computeSymbol();
      result |= 8;
      if (previousSegment != this.currentSegment) {
        // A step change sets bits 1, 2 and 4 together.
        result |= 7;
      } else if (previousSymbol != this.displaySymbol) {
        result |= 1;
      }
    }
    this.updated = true;
    return result;
  }

  /**
   * Accepts a new fix in raw and projected units and returns the update bits. Tolerance,
   * coordinates, speed and heading are stored before update runs, because matching reads all of
   * them. positionReceived is set afterwards, so later refresh calls go through update.
   */
  protected final int setPosition(int rawX, int rawY, int x, int y, int heading, int speed, boolean wideTolerance,
      long reliableFor, long strongFor) {
    this.wideTolerance = wideTolerance;
    updateTolerance(reliableFor, strongFor);
    this.rawPoint.x = rawX;
    this.rawPoint.y = rawY;
    this.currentPoint.x = x;
    this.currentPoint.y = y;
    this.projectedPoint.x = x / 10L;
    this.projectedPoint.y = y / 10L;
    setSpeed(speed);
    updateHeading(heading);
    int result = update();
    this.positionReceived = true;
    return result;
  }

  /**
   * lagDistance is 3 * speed / 3600; example: speed 36000 gives 30. distanceOffset is fixed at 5.
   */
  private void setSpeed(int speed) {
    this.speed = speed;
    this.lagDistance = 3 * speed / 3600;
    this.distanceOffset = 5;
  }

  /**
   * Accepts data of at least 135 bytes with the expected signature and version, and also reads
   * dataStart and dataLength so they are set even when only the header is checked. formatSupported
   * is cleared only when the signature matches but the version does not; null or short data leave
   * it true.
   */
  public final boolean checkHeader(byte[] data) {
    this.formatSupported = true;
    if (data == null) {
      return false;
    }
    if (data.length < 135) {
      return false;
    }
    // file signature, then format version in bytes 8 and 9
    if (data[0] == 71 && data[1] == 69 && data[2] == 79 && data[3] == 86 && data[4] == 82 && data[5] == 79
        && data[6] == 85 && data[7] == 84) {
      if (data[8] == 27 && data[9] == 1) {
        this.dataStart = HttpTask.readUnsignedShort(data, 38);
        this.dataLength = HttpTask.readUnsignedShort(data, 40);
        return true;
      }
      this.formatSupported = false;
      return false;
    }
    return false;
  }
}
