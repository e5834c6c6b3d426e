/*
 * Draws an on-screen display as a grid of glyph cells, copied out of a font atlas bitmap onto an
 * Android Canvas. drawFrame chooses its source from the snapshot's active protocol. An MSP
 * DisplayPort grid is drawn as received; ArduPilot grids first get a layout fix-up pass on a
 * reusable scratch copy. MAVLink HUD telemetry is instead formatted into a fixed 53×20 cell grid,
 * with home distance and bearing from computeHomeLabels. Both paths end in drawGrid, which scales
 * and centres the grid and blits each non-blank cell's atlas slot, reusing one Paint, two rects
 * and the cell buffers, so calls on one instance must not overlap.
 */
package app.osd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import app.cells.CellArrays;
import app.ui.compat.CompatHelper;
import kotlin.ranges.RangesKt;
import com.selrovex.gcs.core.contract.FcProtocol;
import com.selrovex.gcs.core.contract.FcVariant;
import com.selrovex.gcs.core.contract.MavlinkHudSnapshot;
import com.selrovex.gcs.core.contract.MspGridSnapshot;
import com.selrovex.gcs.core.contract.OsdFrameSnapshot;
import result.ValuePair;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Draws OSD glyph grids (an MSP DisplayPort grid, or a grid built from MAVLink
 * HUD data) onto a canvas from a glyph atlas bitmap. The second constructor
 * instead holds a font provider request, which only supports toString(). */
public final class OsdRenderer {

    /** 0 = OSD renderer, 1 = font request. */
    public final int kind;

    /**
     * Bitmap filtering on, anti-aliasing off. Set only by the no-arg constructor; null for kind 1.
     */
    public final Paint paint;
    public final Rect srcRect;
    public final RectF dstRect;
    /**
     * Working copy for ArduPilot fix-ups. Starts at 20×66 cells and is replaced by a larger array
     * when a frame needs more, so it only grows.
     */
    public short[] scratch;
    /**
     * Backing cells for the MAVLink grid, 20 rows × 53 columns in row-major order, cleared and
     * rewritten on each MAVLink frame.
     */
    public final short[] mavlinkGrid;

    /**
     * These font request fields are set only by the four-argument constructor and are null when
     * kind is 0.
     */
    public final String providerAuthority;
    public final String providerPackage;
    public final String query;
    public final List certificates;
    public final String identifier;

    /**
     * Authority, package and certificates must be non-null, but query may be null. The drawing
     * fields stay null, so drawFrame and drawGrid must not be called on such an instance.
     */
    public OsdRenderer(String providerAuthority, String providerPackage, String query, List certificates) {
        kind = 1;
        this.providerAuthority = Objects.requireNonNull(providerAuthority);
        this.providerPackage = Objects.requireNonNull(providerPackage);
        this.query = query;
        this.certificates = Objects.requireNonNull(certificates);
        // Joined with hyphens, so ("auth", "pkg", null) gives "auth-pkg-null".
        identifier = providerAuthority + "-" + providerPackage + "-" + query;
        paint = null;
        srcRect = null;
        dstRect = null;
        mavlinkGrid = null;
    }

    public OsdRenderer() {
        kind = 0;
        // Paint.FILTER_BITMAP_FLAG and setFilterBitmap(true) both turn on bitmap filtering when
        // glyphs are scaled.
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        srcRect = new Rect();
        dstRect = new RectF();
        // 1320 cells; a larger grid causes a reallocation in drawFrame.
        scratch = new short[20 * 66];
        mavlinkGrid = new short[ARDUPILOT_ROWS * ARDUPILOT_COLS];
        providerAuthority = null;
        providerPackage = null;
        query = null;
        certificates = null;
        identifier = null;
    }

    /** Draw one OSD frame letterbox-fitted into the w×h viewport. */
    public void drawFrame(Canvas canvas, int w, int h, OsdFrameSnapshot snap,
                          FontAtlas atlas, float scale, int linkAgeSec) {
        // A missing atlas, recycled bitmap or empty viewport draws nothing. snap itself must not
        // be null.
        if (w <= 0 || h <= 0 || atlas == null || atlas.bitmap.isRecycled()) return;

        // Protocols other than these two fall to the default branch and draw nothing.
        switch (snap.getActiveProtocol()) {
            case MSP_DISPLAYPORT: {
                MspGridSnapshot g = snap.getMspGrid();
                if (g == null) return;
                // Cells drawn are capped by both the array and cols×rows, each dimension at least
                // 1. For example, 1000 cells with 53×20 gives min(1000, 1060) = 1000, and a 0×0
                // grid gives 1.
                int drawLen = Math.min(g.getCells().length, Math.max(1, g.getCols()) * Math.max(1, g.getRows()));
                // ArduPilot grids are fixed up on a local copy so the
                // snapshot's cells stay unchanged.
                if (g.getVariant() == FcVariant.ARDUPILOT && drawLen > 0) {
                    // After growth scratch may be longer than drawLen. drawGrid receives drawLen,
                    // so cells past it are not drawn.
                    if (scratch.length < drawLen) scratch = new short[drawLen];
                    System.arraycopy(g.getCells(), 0, scratch, 0, drawLen);
                    int cols = g.getCols();
                    int rows = g.getRows();
                    short[] cells = scratch;
                    if (g.getVariant() == FcVariant.ARDUPILOT && cols > 1 && rows > 0) {
                        // limit keeps every index in the fix-up passes inside both the array and
                        // the grid.
                        int limit = Math.min(cells.length, rows * cols);
                        if (limit > 0) {
                            for (int row = 0; row < rows; row++) {
                                int rowStart = row * cols;
                                if (rowStart >= limit) break;
                                int lastCol = cols - 1;
                                // A glyph in 219..252 repeated in the next cell keeps only its first cell.
                                for (int col = 0; col < lastCol; col++) {
                                    int cur = rowStart + col;
                                    int next = cur + 1;
                                    if (next >= limit) break;
                                    // Masking reads the short as unsigned, so (short) 0xFFFF
                                    // becomes 65535, not -1.
                                    int code = cells[cur] & 0xFFFF;
                                    int nextCode = cells[next] & 0xFFFF;
                                    if (code != 0 && nextCode != 0) {
                                        int glyph = atlas.table.lookup(FcVariant.ARDUPILOT, code);
                                        // The test compares atlas glyph indices, not raw codes, so
                                        // two different codes that map to the same glyph also
                                        // collapse.
                                        if (glyph >= 219 && glyph < 253
                                                && glyph == atlas.table.lookup(FcVariant.ARDUPILOT, nextCode)) {
                                            cells[next] = 0;
                                        }
                                    }
                                }
                                // Glyph 168 is lined up with a 124/169 glyph found near it
                                // in the row below (or else above).
                                for (int col = 0; col < cols; col++) {
                                    int pos = rowStart + col;
                                    if (pos >= limit) break;
                                    int code = cells[pos] & 0xFFFF;
                                    if (code == 0 || atlas.table.lookup(FcVariant.ARDUPILOT, code) != 168) continue;
                                    int from = Math.max(col - 2, 0);
                                    int to = Math.min(col + 4, lastCol);
                                    int[] rowSteps = {1, -1};
                                    int matchCol = -1;
                                    int matchRow = -1;
                                    for (int step = 0; step < 2 && matchCol < 0; step++) {
                                        int other = row + rowSteps[step];
                                        if (other < 0 || other >= rows) continue;
                                        int otherStart = other * cols;
                                        for (int c = from; c <= to; c++) {
                                            int otherPos = otherStart + c;
                                            if (otherPos >= limit) break;
                                            int otherCode = cells[otherPos] & 0xFFFF;
                                            if (otherCode != 0) {
                                                int glyph = atlas.table.lookup(FcVariant.ARDUPILOT, otherCode);
                                                if (glyph == 124 || glyph == 169) {
                                                    matchCol = c;
                                                    matchRow = other;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // A match in the same column needs no move.
                                    if (matchCol >= 0 && matchCol != col) {
                                        // First tries to move the 168 glyph within its own row to
                                        // the matched column.
                                        if (CompatHelper.canMoveCell(cells, rowStart, col, matchCol, limit)) {
                                            cells[rowStart + matchCol] = (short) code;
                                            cells[pos] = 0;
                                            // Jumping col to the new position stops the moved
                                            // glyph being handled again. For example, a move from
                                            // col 10 to 13 resumes the scan at 14.
                                            if (matchCol > col) col = matchCol;
                                        } else if (matchRow >= 0) {
                                            int otherStart = matchRow * cols;
                                            if (CompatHelper.canMoveCell(cells, otherStart, matchCol, col, limit)) {
                                                cells[otherStart + col] = cells[otherStart + matchCol];
                                                cells[otherStart + matchCol] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    drawGrid(canvas, w, h, g.getVariant(), g.getCols(), g.getRows(),
                            scratch, drawLen, atlas, scale);
                    break;
                }
                // Non-ArduPilot grids, and ArduPilot grids with drawLen 0, are drawn straight from
                // the snapshot's array without changes.
                drawGrid(canvas, w, h, g.getVariant(), g.getCols(), g.getRows(),
                        g.getCells(), drawLen, atlas, scale);
                break;
            }
            case MAVLINK: {
                MavlinkHudSnapshot hud = snap.getMavlinkHud();
                // A MAVLink frame without HUD data draws nothing.
                if (hud == null) return;
                // Build an ArduPilot-variant grid (53 cols × 20 rows).
                short[] cells = mavlinkGrid;
                if (cells.length < ARDUPILOT_ROWS * ARDUPILOT_COLS) cells = new short[ARDUPILOT_ROWS * ARDUPILOT_COLS];
                // Clearing every frame stops conditional fields, such as the remaining-percent
                // text, lingering from the previous frame.
                CellArrays.clear(cells);

                // Home data
                ValuePair<Float, Integer> homeLabels = computeHomeLabels(hud);
                // Unboxing the pair; (0.0, -1) means no usable home.
                float homeDistM = homeLabels.first;
                int homeBearingSector = homeLabels.second;

                // Row 0: satellites + HDOP
                CompatHelper.setGridCell(cells, 0, 5, 0x08);
                CompatHelper.writeGridText(cells, 0, 7,
                        String.format(Locale.US, "%2d", RangesKt.coerceIn(hud.getSatellites(), 0, 99)));
                CompatHelper.setGridCell(cells, 0, 11, 0x0E);
                CompatHelper.setGridCell(cells, 0, 12, 0x0F);
                float gpsHdop = hud.getGpsHdop();
                CompatHelper.writeGridText(cells, 0, 14,
                        String.format(Locale.US, "%5.2f",
                                (Float.isFinite(gpsHdop) && hud.getGpsHdop() > 0 ? hud.getGpsHdop() : 99.99f)));

                // Home glyph and bearing arrow
                CompatHelper.setGridCell(cells, 0, 24, 0x10);
                // Sector -1 (no home, or closer than 2 m) leaves the arrow cell blank; sectors
                // 0..15 pick glyphs 0x13C..0x14B.
                if (homeBearingSector >= 0)
                    CompatHelper.setGridCell(cells, 0, 26, 0x13C + homeBearingSector);

                // Battery
                int battCell = 99;
                if (hud.getBatteryRemainingPct() >= 0) {
                    int r = hud.getBatteryRemainingPct();
                    if (r >= 85) battCell = 99;
                    else if (r >= 70) battCell = 100;
                    else if (r >= 55) battCell = 101;
                    else if (r >= 40) battCell = 102;
                    else if (r >= 25) battCell = 103;
                    else if (r >= 10) battCell = 104;
                    else battCell = 105;
                } else {
                    float v = CompatHelper.finiteOrZero(hud.getBatteryVolts());
                    if (v < 6.0f) battCell = 105;
                }
                CompatHelper.setGridCell(cells, 0, 44, battCell);
                // Five characters such as " 12.6" fill cols 45–49, just before the glyph at col
                // 50.
                CompatHelper.writeGridText(cells, 0, 45,
                        String.format(Locale.US, "%5.1f",
                                CompatHelper.finiteOrZero(hud.getBatteryVolts())));
                CompatHelper.setGridCell(cells, 0, 50, 0x1F);

                // Heading — row 1 col 24
                int hdg = ((hud.getHeadingDeg() % 360) + 360) % 360;
                CompatHelper.writeGridText(cells, 1, 24, String.format(Locale.US, "%3d", hdg));
                CompatHelper.setGridCell(cells, 1, 27, 0x0B);

                // Battery current — col 45, unit at col 50.
                CompatHelper.writeGridText(cells, 1, 45,
                        String.format(Locale.US, "%5.1f",
                                CompatHelper.finiteOrZero(hud.getBatteryAmps())));
                CompatHelper.setGridCell(cells, 1, 50, 0x6A);

                // Compass scale — row 2, cols 22-30
                int roundedHdg = ((hdg + 7) / 15) * 15;
                for (int tick = -4; tick <= 4; tick++) {
                    // Nine ticks 15° apart centred on col 26 cover cols 22–30. For rounded heading
                    // 105, tick -1 is 90 and takes 0xCA.
                    int tickDeg = ((roundedHdg + tick * 15) + 360) % 360;
                    int tickGlyph = tickDeg == 0 ? 0xC8 : tickDeg == 90 ? 0xCA :
                            tickDeg == 180 ? 0xC9 : tickDeg == 270 ? 0xCB :
                                    tickDeg % 45 == 0 ? 0xCC : 0xCD;
                    CompatHelper.setGridCell(cells, 2, 26 + tick, tickGlyph);
                }
                // Row 2 right — consumed capacity: mAh below 1000 mAh,
                // Ah from 1000 mAh; digits at col 45, unit at col 50.
                if (hud.getMahConsumed() > 0) {
                    if (hud.getMahConsumed() >= 1000) {
                        CompatHelper.writeGridText(cells, 2, 45,
                                String.format(Locale.US, "%5.2f", hud.getMahConsumed() / 1000.0));
                        CompatHelper.setGridCell(cells, 2, 50, 0xD3);
                    } else {
                        CompatHelper.writeGridText(cells, 2, 45,
                                String.format(Locale.US, "%5d", hud.getMahConsumed()));
                        CompatHelper.setGridCell(cells, 2, 50, 0x99);
                    }
                } else if (hud.getBatteryRemainingPct() >= 0) {
                    // No consumed-mAh value: show the remaining % in its place.
                    CompatHelper.writeGridText(cells, 2, 46,
                            String.format(Locale.US, "%4d%%", hud.getBatteryRemainingPct()));
                }

                // Pitch ladder — rows 5-12, cols 20 and 32
                for (int r = 5; r <= 12; r++) {
                    // The same glyph fills cols 20 and 32 on rows 5 through 12.
                    CompatHelper.setGridCell(cells, r, 20, 0x12E);
                    CompatHelper.setGridCell(cells, r, 32, 0x12E);
                }
                CompatHelper.setGridCell(cells, 8, 19, 0x12D);
                CompatHelper.setGridCell(cells, 8, 33, 0x12C);
                // Crosshair — row 8, cols 25-27
                CompatHelper.setGridCell(cells, 8, 25, 0x15F);
                CompatHelper.setGridCell(cells, 8, 26, 0x166);
                CompatHelper.setGridCell(cells, 8, 27, 0x15A);

                // Horizon line, roll clamped to ±60 deg
                float rollClamp = RangesKt.coerceIn(CompatHelper.finiteOrZero(hud.getRollDeg()), -60.0f, 60.0f);
                // The roll angle is negated and scaled by 0.55 into a row offset per column. For
                // example, roll 30° gives tan(-30°)·0.55 ≈ -0.317, so col 30 sits about 1.27 rows
                // above col 26.
                double rollRad = -rollClamp * Math.PI / 180.0;
                double slope = Math.tan(rollRad) * 0.55;
                // line from col 22 to col 30, at row = pitchRow + slope*(col-26)
                double pitchOff = CompatHelper.finiteOrZero(hud.getPitchDeg()) / 8.0;
                for (int hc = 22; hc < 31; hc++) {
                    // At zero pitch and roll, fRow is 8.5, so hr = 8 and frac = 0.5. That picks
                    // sub-glyph floor(4.5) = 4, i.e. 0x150.
                    double fRow = 8.5 + pitchOff + slope * (hc - 26);
                    int hr = (int) Math.floor(fRow);
                    double frac = fRow - hr;
                    // One of nine glyphs 0x14C..0x154 places the line within the cell by the
                    // fractional row.
                    int cell = RangesKt.coerceIn((int) Math.floor(frac * 9), 0, 8);
                    // Cells outside rows 5–12 are dropped, and row 8 cols 25–27 are kept free for
                    // the crosshair.
                    if (hr >= 5 && hr <= 12 && !(hr == 8 && hc >= 25 && hc < 28)) {
                        CompatHelper.setGridCell(cells, hr, hc, 0x14C + cell);
                    }
                }

                // Speed indicator — rows 8-9, cols 12-17
                float spKmh = CompatHelper.finiteOrZero(hud.getAirspeedMps()) * 3.6f;
                float gsKmh = CompatHelper.finiteOrZero(hud.getGroundSpeedMps()) * 3.6f;
                CompatHelper.setGridCell(cells, 8, 12, 0x8C);
                CompatHelper.writeGridText(cells, 8, 13,
                        String.format(Locale.US, "%4.0f", spKmh));
                CompatHelper.setGridCell(cells, 8, 17, 0x88);
                CompatHelper.setGridCell(cells, 9, 12, 0xE2);
                CompatHelper.writeGridText(cells, 9, 13,
                        String.format(Locale.US, "%4.1f", gsKmh));
                CompatHelper.setGridCell(cells, 9, 17, 0x88);

                // Altitude scale — rows 8-9, cols 34-39
                CompatHelper.writeGridText(cells, 8, 34,
                        String.format(Locale.US, "%4.0f", CompatHelper.finiteOrZero(hud.getAltitudeMeters())));
                CompatHelper.setGridCell(cells, 8, 38, 0x159);
                CompatHelper.setGridCell(cells, 8, 39, 0x82);
                float vs = CompatHelper.finiteOrZero(hud.getClimbRateMps());
                // Above 2 and above 0.2 pick two climb glyphs, below -2 a descent glyph, and
                // anything from -2 to 0.2 takes 0x157. Math.abs below means the sign shows only
                // through this glyph, so -1.5 prints " 1.5".
                int arrow = vs > 2 ? 0x155 : vs > 0.2f ? 0x156 : vs < -2 ? 0x158 : 0x157;
                CompatHelper.setGridCell(cells, 9, 34, arrow);
                CompatHelper.writeGridText(cells, 9, 35,
                        String.format(Locale.US, "%4.1f", Math.abs(vs)));
                CompatHelper.setGridCell(cells, 9, 39, 0x8F);

                // Flight mode — row 13, centered.
                // Plane custom modes for MAV type 1 and 19..25, copter modes otherwise.
                String mode;
                int m = hud.getCustomMode();
                int mt = hud.getMavType();
                // MAV type 1 and 19..25 choose the first mode table; every other type uses the
                // second.
                boolean isPlane = mt == 1
                        || (mt >= 19
                        && mt <= 25);
                if (isPlane) {
                    switch (m) {
                        case 0: mode = "MANU"; break;
                        case 1: mode = "CIRC"; break;
                        case 2: mode = "STAB"; break;
                        case 3: mode = "TRN"; break;
                        case 4: mode = "ACRO"; break;
                        case 5: mode = "FBWA"; break;
                        case 6: mode = "FBWB"; break;
                        case 7: mode = "CRUS"; break;
                        case 8: mode = "ATUN"; break;
                        case 10: mode = "AUTO"; break;
                        case 11: mode = "RTL"; break;
                        case 12: mode = "LOIT"; break;
                        case 15: mode = "GUID"; break;
                        case 17: mode = "QSTB"; break;
                        case 18: mode = "QHOV"; break;
                        case 19: mode = "QLOT"; break;
                        case 20: mode = "QLND"; break;
                        case 21: mode = "QRTL"; break;
                        case 22: mode = "QATN"; break;
                        case 23: mode = "QACR"; break;
                        default: mode = "FLGT"; break;
                    }
                } else {
                    switch (m) {
                        case 0: mode = "STAB"; break;
                        case 1: mode = "ACRO"; break;
                        case 2: mode = "ALTH"; break;
                        case 3: mode = "AUTO"; break;
                        case 4: mode = "GUID"; break;
                        case 5: mode = "LOIT"; break;
                        case 6: mode = "RTL"; break;
                        case 7: mode = "CIRC"; break;
                        case 9: mode = "LAND"; break;
                        case 11: mode = "DRFT"; break;
                        case 13: mode = "SPRT"; break;
                        case 21: mode = "SRTL"; break;
                        case 16: mode = "POSH"; break;
                        case 17: mode = "BRKE"; break;
                        default: mode = "FLGT"; break;
                    }
                }
                // Centred on col 26: "RTL" starts at 26 - 1 = 25 and "MANU" at 26 - 2 = 24.
                CompatHelper.writeGridText(cells, 13, (ARDUPILOT_COLS / 2) - (mode.length() / 2), mode);

                // Row 14: flight timer + throttle
                int timerSec = linkAgeSec < 0 ? 0 : linkAgeSec;
                CompatHelper.setGridCell(cells, 14, 20, 0x9B);
                CompatHelper.writeGridText(cells, 14, 21,
                        String.format(Locale.US, "%02d:%02d",
                                (timerSec / 60) % 100, timerSec % 60));
                CompatHelper.setGridCell(cells, 14, 27, 0x95);
                CompatHelper.writeGridText(cells, 14, 28,
                        String.format(Locale.US, "%3d%%",
                                RangesKt.coerceIn(hud.getThrottlePct(), 0, 999)));

                // Row 15–16: GPS position — label at col 2, coords at col 4
                double mavLat = Double.isFinite(hud.getLatDeg()) ? hud.getLatDeg() : 0;
                double mavLon = Double.isFinite(hud.getLonDeg()) ? hud.getLonDeg() : 0;
                CompatHelper.setGridCell(cells, 15, 2, 0x03);
                CompatHelper.writeGridText(cells, 15, 4,
                        String.format(Locale.US, "%10.7f", mavLat));
                CompatHelper.setGridCell(cells, 16, 2, 0x04);
                CompatHelper.writeGridText(cells, 16, 4,
                        String.format(Locale.US, "%10.7f", mavLon));
                // Home distance — also on row 16
                CompatHelper.setGridCell(cells, 16, 16, 0x0D);
                // Distance in metres as computeHomeLabels returned it, e.g. 123.4 → "123.4" from
                // col 18.
                CompatHelper.writeGridText(cells, 16, 18,
                        String.format(Locale.US, "%5.1f", homeDistM));
                CompatHelper.setGridCell(cells, 16, 23, 0x82);

                // Wrap the cells in an MspGridSnapshot for drawGrid.
                MspGridSnapshot gridSnapshot = new MspGridSnapshot(
                        hud.getSeq(), FcVariant.ARDUPILOT,
                        ARDUPILOT_COLS, ARDUPILOT_ROWS, cells);

                // The draw length is the full 53×20 = 1060 cells.
                drawGrid(canvas, w, h,
                        gridSnapshot.getVariant(),
                        gridSnapshot.getCols(),
                        gridSnapshot.getRows(),
                        gridSnapshot.getCells(),
                        gridSnapshot.getCols() * gridSnapshot.getRows(),
                        atlas, scale);
                break;
            }
            default:
                break;
        }
    }

    /** Home distance in metres (capped at 99999) and the bearing to home
     * relative to the heading as one of 16 sectors (-1 closer than 2 m);
     * (0, -1) when there is no valid home or the distance is not finite. */
    private static ValuePair<Float, Integer> computeHomeLabels(MavlinkHudSnapshot hud) {
        // Without a valid home, the result is 0 m and no bearing.
        if (!hud.getHomeValid()) {
            return new ValuePair<Float, Integer>(0.0f, -1);
        }
        double range;
        int sector;
        {
            // A flat-earth approximation with Earth radius 6371000 m gives north (dy) and east
            // (dx) offsets from home. East is scaled by cos of the mean latitude; 0.001° of
            // latitude is about 111.2 m.
            double dLat = (hud.getLatDeg() - hud.getHomeLatDeg()) * (Math.PI / 180.0);
            double dLon = (hud.getLonDeg() - hud.getHomeLonDeg()) * (Math.PI / 180.0);
            double midLat = ((hud.getLatDeg() + hud.getHomeLatDeg()) * 0.5) * (Math.PI / 180.0);
            double dy = dLat * 6371000.0;
            double dx = dLon * 6371000.0 * Math.cos(midLat);
            double d = Math.sqrt(dy * dy + dx * dx);
            if (d > 99999.0) d = 99999.0;
            // NaN, for example from NaN coordinates, gives the same result as a missing home.
            if (Double.isInfinite(d) || Double.isNaN(d)) {
                return new ValuePair<Float, Integer>(0.0f, -1);
            }
            range = d;
            // Under 2 m the bearing is too unstable to show, so the sector is -1.
            if (range >= 2.0) {
                // (-dx, -dy) points from the vehicle to home, and atan2(east, north) is a
                // clockwise compass bearing from which the heading is subtracted. Vehicle 100 m
                // north of home with heading 0 gives 180°.
                double rawBearing = Math.atan2(-dx, -dy) * (180.0 / Math.PI) - hud.getHeadingDeg();
                while (rawBearing < 0.0) rawBearing += 360.0;
                while (rawBearing >= 360.0) rawBearing -= 360.0;
                double sectorPos = rawBearing / 22.5;
                if (Double.isNaN(sectorPos)) {
                    throw new IllegalArgumentException("Cannot round NaN value.");
                }
                // Rounding to the nearest 22.5° sector and masking with 0xF wraps 16 to 0: 355° →
                // 15.78 → 16 → 0, while 180° → 8.
                long rounded = Math.round(sectorPos);
                sector = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, rounded)) & 0xF;
            } else {
                sector = -1;
            }
        }
        return new ValuePair<Float, Integer>((float) range, sector);
    }

    private static final int ARDUPILOT_COLS = 53;
    private static final int ARDUPILOT_ROWS = 20;

    public void drawGrid(Canvas canvas, int w, int h, FcVariant variant,
                         int cols, int rows, short[] cells, int drawLength,
                         FontAtlas atlas, float scale) {
        // A zero or negative dimension is treated as 1 to avoid division by zero.
        cols = Math.max(1, cols);
        rows = Math.max(1, rows);
        int tw = atlas.table.width;
        int th = atlas.table.height;

        // The smaller of the width and height ratios letterboxes the grid. For 1920×1080 with
        // 53×20 cells of 12×18 px, the ratios are 3.019 and 3.0, so fit is 3.0 before scale.
        float fit = Math.min((float) w / (cols * (float) tw),
                (float) h / (rows * (float) th)) * scale;
        float cellW = tw * fit;
        float cellH = th * fit;
        // Cells never shrink below one pixel, even for a tiny viewport or scale.
        if (cellW < 1) cellW = 1;
        if (cellH < 1) cellH = 1;
        // Centring offsets: in the example, the grid is 1908×1080, so offX = 6 and offY = 0. A
        // scale above 1 makes them negative, which keeps the grid centred while it overflows.
        float offX = (w - cols * cellW) * 0.5f;
        float offY = (h - rows * cellH) * 0.5f;

        // Only the first n cells in row-major order are drawn; a short array ends part-way through
        // a row.
        int n = Math.min(drawLength, Math.min(cells.length, rows * cols));
        int idx = 0;
        for (int r = 0; r < rows; r++) {
            float cellTop = offY + r * cellH;
            float cellBottom = cellTop + cellH;
            for (int c = 0; c < cols && idx < n; c++, idx++) {
                int code = cells[idx] & 0xFFFF;
                // 0 and 32 are blanks; nothing is drawn for them.
                if (code == 0 || code == 32) continue;
                int glyph = atlas.table.lookup(variant, code);
                if (glyph <= 0) continue; // no glyph for this code
                // A glyph index at or beyond glyphCount falls back to atlas slot 0.
                long slot = glyph < atlas.table.glyphCount ? glyph : 0;
                // The atlas holds glyphsPerRow glyphs per row. For example, slot 37 with stride 16
                // is col 5, row 2, which is source (60, 36) for 12×18 glyphs.
                long col = slot % atlas.glyphsPerRow;
                long row = slot / atlas.glyphsPerRow;
                long srcLeft = col * tw;
                long srcTop = row * th;
                // Source coordinates are computed in long and then cast to int for the Rect.
                srcRect.set((int) srcLeft, (int) srcTop,
                        (int) (srcLeft + tw), (int) (srcTop + th));

                dstRect.set(offX + c * cellW, cellTop, offX + c * cellW + cellW, cellBottom);
                // Every glyph shares the one Paint, so filtering applies to all of them.
                canvas.drawBitmap(atlas.bitmap, srcRect, dstRect, paint);
            }
        }
    }

    @Override
    public String toString() {
        if (kind != 1) {
            // A kind-0 renderer uses Object's default string.
            return super.toString();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("FontRequest {mProviderAuthority: " + providerAuthority + ", mProviderPackage: "
                + providerPackage + ", mQuery: " + query + ", mCertificates:");
        // Each certificates element must be a List of byte[], or the casts below throw
        // ClassCastException.
        for (int i = 0; i < certificates.size(); i++) {
            builder.append(" [");
            List list = (List) certificates.get(i);
            for (int j = 0; j < list.size(); j++) {
                builder.append(" \"");
                // Base64.DEFAULT can insert line breaks into each encoded certificate.
                builder.append(Base64.encodeToString((byte[]) list.get(j), Base64.DEFAULT));
                builder.append("\"");
            }
            builder.append(" ]");
        }
        return builder.append("}mCertificatesArray: 0").toString();
    }
}
