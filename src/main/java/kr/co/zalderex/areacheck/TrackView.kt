package kr.co.zalderex.areacheck

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.util.Locale
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

// 트랙 2D 뷰어 — 외곽선 + 평면좌표 꼭짓점. 평면은 트랙 표본의 중심 기준(centroidPlane)이다.
//
// 조작: 드래그=이동, 두 손가락 핀치=확대/축소, 더블탭=전체보기.
class TrackView(ctx: Context) : View(ctx) {

    private var pts: List<GeoPt> = emptyList()   // 위경도 그대로
    private var closed = false
    private var pl: Geo.Plane? = null            // 위경도 ↔ 평면(m) 정합용 평면
    private var xs = DoubleArray(0)              // 꼭짓점의 평면 x(m)
    private var ys = DoubleArray(0)

    // 표시평면(m) → 픽셀 사상
    private var cx = 0.0          // 사용자/기본 중심 X (m)
    private var cy = 0.0          // 사용자/기본 중심 Y (m)
    private var scale = 1.0       // px per meter (사용자 줌)
    private var fitted = false

    // 위성사진(vworld) + 지적도(키 있으면). 모두 비동기 캐시 → 오면 다시 invalidate.
    // follow=true 면 따라가기 화면 — 터치 제스처를 받지 않고, 흰 바탕과 위성 배경을 그리지 않는다.
    var follow = false
        set(v) { field = v; invalidate() }
    // 위성 배경(VWorld 타일). false 면 위성 타일을 깔지 않는다.
    var vworld = false
        set(v) { field = v; invalidate() }
    fun mapChanged() { invalidate() }
    private var note: String? = null   // 실패 메모 — 좌상단에 작은 빨간 글씨로 보여 준다
    private val dp = resources.displayMetrics.density

    // 그리기 도구
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.argb(70, 255, 193, 7) }
    // 선은 배경 위에서도 또렷해야 한다 — 진한 주황 + 두꺼운 흰 장외선(halo).
    private val pLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.rgb(230, 81, 0); strokeWidth = 2.5f * dp; strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND }
    private val pLineHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.argb(230, 255, 255, 255); strokeWidth = 5f * dp; strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND }
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xBF, 0x36, 0x0C) }
    private val pStart = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x2E, 0x7D, 0x32) }
    private val pEnd = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xC6, 0x28, 0x28) }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x21, 0x21, 0x21); textSize = 13f * dp }
    private val pHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 13f * dp; style = Paint.Style.STROKE; strokeWidth = 4f * dp }
    private val pBar = Paint().apply { color = Color.rgb(0x21, 0x21, 0x21); strokeWidth = 2f * dp }
    private val pBarHalo = Paint().apply { color = Color.WHITE; strokeWidth = 5f * dp }

    // 제스처 — 멀티터치(핀치)는 ScaleGestureDetector, 한손가락 드래그는 GestureDetector 가 받는다.
    // 핀치 중에는 이동을 막아 트랙이 튀는 일이 없게 한다.
    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // 포컬 포인트 아래 월드 좌표를 고정한 채 배율만 바꾼다(손가락 사이를 바라보며 확대).
            val wx = cx + (d.focusX - width / 2.0) / scale
            val wy = cy - (d.focusY - height / 2.0) / scale
            // Keep the world point under the fingers fixed: take it before the rescale, then solve
            // the centre so it maps back to the same pixel. For example, at scale 2→4 with the
            // focus 100 px right of centre, wx = cx+50 and the new cx = wx−25, so the centre moves
            // 25 m. The scale is clamped to 1e-4..2e3 px/m.
            scale = (scale * d.scaleFactor).coerceIn(1.0e-4, 2.0e3)
            cx = wx - (d.focusX - width / 2.0) / scale
            cy = wy + (d.focusY - height / 2.0) / scale
            invalidate(); return true
        }
    })
    private val mover = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // dx/dy are the distance scrolled (previous minus current), so the centre moves
            // opposite to the finger. Plane y points up while screen y points down, hence the
            // minus on cy.
            cx += dx / scale; cy -= dy / scale; invalidate(); return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean { fit(); return true }
    })

    fun setTrack(points: List<GeoPt>, isClosed: Boolean) {
        pts = points; closed = isClosed
        if (points.isNotEmpty()) {
            // Plane coordinates are computed once per track; pan and zoom only change cx, cy and
            // scale.
            val p = Geo.centroidPlane(points)   // 평면좌표 ↔ 위경도 정합의 고정 기준(확대·이동해도 불변)
            pl = p
            xs = DoubleArray(points.size) { p.x(points[it]) }
            ys = DoubleArray(points.size) { p.y(points[it]) }
        } else { xs = DoubleArray(0); ys = DoubleArray(0); pl = null }
        fitted = false; invalidate()
    }

    /**
     * 현재 카메라(중심 위도, 중심 경도, 배율 m/px). pl(평면) 미준비면 null.
     */
    fun camera(): Triple<Double, Double, Double>? {
        val p = pl ?: return null
        // Fit first so the returned centre and scale describe what will actually be shown.
        if (!fitted) fit()                       // 아직 한 번도 안 맞췄으면 먼저 맞춘다
        return Triple(p.lat(cy), p.lon(cx), 1.0 / scale)
    }

    /**
     * 카메라(중심 위경도 + 배율)를 적용한다.
     * mPerPx(미터/픽셀) → scale(px/m) 역산. 평면(pl) 기준 좌표이므로 정합이 보존된다.
     */
    fun setCamera(lat: Double, lon: Double, mPerPx: Double) {
        val p = pl ?: return
        cx = p.xOf(lon); cy = p.yOf(lat)
        scale = 1.0 / mPerPx
        fitted = true; invalidate()
    }

    // 트랙 전체가 화면에 들어오도록 맞춤(여백 포함)
    fun fit() {
        // Before layout, width is 0 and fitted stays false; onSizeChanged and onDraw retry the
        // fit.
        if (xs.isEmpty() || width == 0) return
        val minX = xs.min(); val maxX = xs.max(); val minY = ys.min(); val maxY = ys.max()
        val pad = 28f * dp
        // A single point or all-identical points give zero extent; the 1 m floor avoids dividing
        // by zero. For one point, scale = (width − 2·pad) px/m.
        val w = (maxX - minX).coerceAtLeast(1.0); val h = (maxY - minY).coerceAtLeast(1.0)
        val sx = (width - 2 * pad) / w; val sy = (height - 2 * pad) / h
        scale = min(sx, sy)
        cx = (minX + maxX) / 2.0; cy = (minY + maxY) / 2.0
        fitted = true; invalidate()
    }

    // 평면좌표(m) → 픽셀
    private fun sx(x: Double) = (width / 2.0 + (x - cx) * scale).toFloat()
    private fun sy(y: Double) = (height / 2.0 - (y - cy) * scale).toFloat()   // y는 위로

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); fit() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the touch for the parent.
        if (follow) return false    // 따라가기 화면은 상호작용 없음(제스처 소비 안 함)
        // 부모가 가로채면 드래그가 스크롤로 빠지므로 여기서 제스처를 독점.
        parent?.requestDisallowInterceptTouchEvent(true)
        scaler.onTouchEvent(event)
        // The scale detector sees every event so it can track pointer down and up; only the drag
        // detector is skipped mid-pinch.
        if (!scaler.isInProgress) mover.onTouchEvent(event)   // 핀치 중엔 이동 금지(트랙 안 튀게)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!fitted) fit()
        // Clear the note before the background draws so a message only lasts while its cause
        // recurs.
        note = null   // 매 프레임 초기화
        val sat = follow || vworld   // 위성/따라가기 화면에선 선에 흰 장외선을 두른다
        // 따라가기 화면이 아닐 때만 흰 바탕을 채운다.
        if (!follow) canvas.drawColor(Color.WHITE)
        // 배경/지적도 오류가 트랙 그리기를 막지 않도록 격리한다.
        if (vworld && !follow && pl != null) {
            // Catch Throwable so any background failure becomes a note and the track is still
            // drawn.
            try { drawVWorld(canvas) } catch (e: Throwable) { note = "위성영상 오류: ${e.message}" }
        }
        try { if (MapTiles.cadastral && pl != null) drawCadastral(canvas) }
        catch (e: Throwable) { note = "지적도 오류: ${e.message}" }
        // pText is shared with the labels, so its alignment is reset to LEFT before returning.
        if (xs.isEmpty()) { pText.textAlign = Paint.Align.CENTER; canvas.drawText("그릴 점이 없습니다", width / 2f, height / 2f, pText); pText.textAlign = Paint.Align.LEFT; return }

        // 선분(닫힘이면 채움)
        val path = Path()
        path.moveTo(sx(xs[0]), sy(ys[0]))
        for (i in 1 until xs.size) path.lineTo(sx(xs[i]), sy(ys[i]))
        // Only fill when there are at least three points. close() also adds the closing segment to
        // the stroked outline.
        if (closed && xs.size >= 3) { path.close(); canvas.drawPath(path, pFill) }
        // The halo goes under the line, so it must be drawn first.
        if (sat || MapTiles.cadastral) canvas.drawPath(path, pLineHalo)   // 사진/지적도 위에서도 보이도록 흰 장외선
        canvas.drawPath(path, pLine)

        // 꼭짓점 표식. 점이 2000개 이상이면 생략하고, 그 외는 앞서 찍은 점과 6dp 넘게 떨어진 점만 찍는다.
        val r = 2.2f * dp
        if (xs.size < 2000) {
            var lastX = Float.NaN; var lastY = Float.NaN
            for (i in xs.indices) {
                val px = sx(xs[i]); val py = sy(ys[i])
                // Compare squared distances to avoid a sqrt. A NaN last position means the first
                // point is always marked.
                if (lastX.isNaN() || (px - lastX) * (px - lastX) + (py - lastY) * (py - lastY) > (6f * dp) * (6f * dp)) {
                    canvas.drawCircle(px, py, r, pDot); lastX = px; lastY = py
                }
            }
        }
        val s0x = sx(xs[0]); val s0y = sy(ys[0])
        canvas.drawCircle(s0x, s0y, 6f * dp, pStart); label(canvas, "시작", s0x + 8f * dp, s0y - 8f * dp)
        // A closed track ends where it starts, so it gets no end marker.
        if (!closed && xs.size > 1) {
            val ex = sx(xs.last()); val ey = sy(ys.last())
            canvas.drawCircle(ex, ey, 6f * dp, pEnd); label(canvas, "끝", ex + 8f * dp, ey - 8f * dp)
        }

        // 축척바 + 방위표 — 좌측 하단 스케일바, 우측 상단 북
        drawScaleBar(canvas)
        drawNorth(canvas)
        drawNotes(canvas, sat)
    }

    private fun label(c: Canvas, s: String, x: Float, y: Float) {
        c.drawText(s, x, y, pHalo); c.drawText(s, x, y, pText)   // 글자에 흰 테두리
    }

    /** 화면이 포함하는 위경도 경계(서, 동, 남, 북). y(픽셀)가 커질수록 위도는 작아진다(상하 뒤집힘). */
    private fun viewBounds(p: Geo.Plane): DoubleArray {
        val west = p.lon(cx - width / 2.0 / scale)
        val east = p.lon(cx + width / 2.0 / scale)
        // sy draws larger y higher on screen, so cy minus half the height is the bottom (south)
        // edge.
        val south = p.lat(cy - height / 2.0 / scale)   // y=height 쪽 = 남쪽
        val north = p.lat(cy + height / 2.0 / scale)   // y=0 쪽 = 북쪽
        return doubleArrayOf(west, east, south, north)
    }

    /**
     * 화면 배율에 맞는 위성 타일 줌(5~21). 타일 한 픽셀이 화면 약 0.75dp(최소 1px)에 오도록 고른다.
     */
    private fun zoomFor(lat: Double): Int {
        // A tile pixel should cover about 0.75dp and never less than one screen pixel. With dp=3,
        // want = 2.25/scale m/px.
        val want = (1.0 / scale) * max(1f, dp * 0.75f)   // 원하는 타일 해상도(m/px)
        // Each zoom level halves the metres per pixel, so z = log2(mpp at zoom 0 / want). For
        // example, a ratio of 1024 gives z=10.
        val z = ln(VWorldSat.metersPerPixel(lat, 0) / want) / ln(2.0)
        return z.roundToInt().coerceIn(5, 21)
    }

    /**
     * 위성 타일을 트랙 뷰에 깐다(north-up). 현재 화면 scale 로 결정되는 줌에서
     * 뷰 경계를 포함하는 타일만 구해 그린다.
     */
    private fun drawVWorld(c: Canvas) {
        val p = pl ?: return
        val b = viewBounds(p); val west = b[0]; val east = b[1]; val south = b[2]; val north = b[3]
        // The tile zoom is capped at 19 here, even though zoomFor allows up to 21.
        val z = minOf(zoomFor(p.lat0), VWorldSat.MAX_Z)   // 최대 19로 제한
        val n = 1 shl z
        val x0 = floor(VWorldSat.tileX(west, z)).toInt().coerceIn(0, n - 1)
        val x1 = floor(VWorldSat.tileX(east, z)).toInt().coerceIn(0, n - 1)
        // Tile y grows southward, so the top row comes from north and the bottom row from south.
        // Indices are floored, then clamped into 0..n−1.
        val y0 = floor(VWorldSat.tileY(north, z)).toInt().coerceIn(0, n - 1)
        val y1 = floor(VWorldSat.tileY(south, z)).toInt().coerceIn(0, n - 1)
        // An 11×11 view (121 tiles) already skips the background entirely.
        if ((x1 - x0 + 1) * (y1 - y0 + 1) > 120) return   // 타일이 너무 많으면 그리기 생략

        for (ty in y0..y1) {
            for (tx in x0..x1) {
                // 이 타일의 좌변 = tile tx 의 경도, 위변 = tile ty 의 위도,
                // 우/아래는 다음 타일의 좌/위변과 같은 값 → 인접 타일이 맞닿는다.
                val l = sx(p.xOf(VWorldSat.lonOf(tx.toDouble(), z)))
                val r = sx(p.xOf(VWorldSat.lonOf((tx + 1).toDouble(), z)))
                val t = sy(p.yOf(VWorldSat.latOf(ty.toDouble(), z)))
                val bt = sy(p.yOf(VWorldSat.latOf((ty + 1).toDouble(), z)))
                // Grow each tile by half a pixel on every side so float rounding leaves no seams
                // between neighbours.
                dst.set(l - 0.5f, t - 0.5f, r + 0.5f, bt + 0.5f)   // 반픽셀 오버드로로 틈 방지
                val bmp = VWorldSat.get(z, tx, ty) { postInvalidate() }
                if (bmp == null) {
                    // 이 줌은 아직 로딩 중 — 캐시된 상위 줌 타일에서 맞는 픽셀 구간을 잘라 깐다
                    // (새 타일 도착 후 다시 그려져 덮인다).
                    var up = 1
                    // Search at most four levels up (up=1..4), so the smallest source square used
                    // is 16 px.
                    while (up < 5) {
                        val pz = z - up
                        if (pz < 0) break
                        val pb = VWorldSat.peek(pz, tx shr up, ty shr up)
                        if (pb != null) {
                            val sz = 256 shr up
                            // The zoom-(z−up) ancestor is (tx shr up, ty shr up), and this tile
                            // covers a (256 shr up)-pixel square inside it. For example, with up=2
                            // and tx=13, the parent is 3, sz=64 and ox=(13−12)·64=64, so src spans
                            // 64..128.
                            val ox = (tx - ((tx shr up) shl up)) * sz
                            val oy = (ty - ((ty shr up) shl up)) * sz
                            src.set(ox, oy, ox + sz, oy + sz)
                            c.drawBitmap(pb, src, dst, pTile)
                            break
                        }
                        up++
                    }
                } else c.drawBitmap(bmp, null, dst, pTile)
            }
        }
        VWorldSat.lastError?.let { note = it }
    }

    // 타일 깔 때 재사용할 붓/사각(할당 회피). 새 타일이 도착하면 invalidate 로 다시 그려져 덮인다.
    private val pTile = Paint(Paint.FILTER_BITMAP_FLAG)
    private val src = Rect()
    private val dst = RectF()

    // 지적도를 그리는 최소 줌 — 그 아래에선 안내만 띄운다.
    private val CAD_MIN = Cadastral.MIN_Z
    // 지적도 타일 줌 상한
    private val CAD_MAX = Cadastral.MAX_Z

    // 지적도용 줌 — 타일 한 픽셀이 화면 약 1dp(최소 1px)에 오도록 고른다.
    private fun cadZoomFor(lat: Double): Int {
        val want = (1.0 / scale) * max(1f, dp)   // 원하는 타일 해상도(m/px)
        val z = ln(VWorldSat.metersPerPixel(lat, 0) / want) / ln(2.0)
        // No clamping here; the caller rejects zoom below CAD_MIN and caps it at CAD_MAX.
        return z.roundToInt()
    }

    /**
     * 지적도(필지 외곽) 오버레이. 키가 없거나 CAD_MIN 보다 덜 확대됐으면 안내만 남기고,
     * 그 외엔 최대 CAD_MAX 줌의 타일을 깐다. 아직 안 온 타일은 캐시된 상위 줌 타일을 확대해 채운다.
     */
    private fun drawCadastral(c: Canvas) {
        val p = pl ?: return
        if (!Cadastral.hasKey) { note = "브이월드 키가 없어 지적도를 받을 수 없습니다 (local.properties 의 VWORLD_KEY)"; return }
        val zWant = cadZoomFor(p.lat0)
        if (zWant < CAD_MIN) { note = "지적도는 더 확대하면 보입니다"; return }
        val z = minOf(zWant, CAD_MAX)
        val b = viewBounds(p); val west = b[0]; val east = b[1]; val south = b[2]; val north = b[3]
        val n = 1 shl z
        val x0 = floor(VWorldSat.tileX(west, z)).toInt().coerceIn(0, n - 1)
        val x1 = floor(VWorldSat.tileX(east, z)).toInt().coerceIn(0, n - 1)
        val y0 = floor(VWorldSat.tileY(north, z)).toInt().coerceIn(0, n - 1)
        val y1 = floor(VWorldSat.tileY(south, z)).toInt().coerceIn(0, n - 1)
        if ((x1 - x0 + 1) * (y1 - y0 + 1) > 120) return
        var loading = false
        for (ty in y0..y1) for (tx in x0..x1) {
            val l = sx(p.xOf(VWorldSat.lonOf(tx.toDouble(), z)))
            val r = sx(p.xOf(VWorldSat.lonOf((tx + 1).toDouble(), z)))
            val t = sy(p.yOf(VWorldSat.latOf(ty.toDouble(), z)))
            val bt = sy(p.yOf(VWorldSat.latOf((ty + 1).toDouble(), z)))
            dst.set(l, t, r, bt)
            val bmp = Cadastral.get(z, tx, ty) { postInvalidate() }
            if (bmp == null) {
                loading = true
                // 아직 안 온 이 줌 타일 — CAD_MIN 이상의 캐시된 상위 줌 타일에서 맞는 픽셀 구간을
                // 잘라 확대해 칠한다.
                var up = 1
                // Fallback goes at most three levels up and never below CAD_MIN.
                while (up < 4 && z - up >= CAD_MIN) {
                    val pz = z - up
                    val pb = Cadastral.peek(pz, tx shr up, ty shr up)
                    if (pb != null) {
                        val sz = 256 shr up
                        src.set((tx - ((tx shr up) shl up)) * sz, (ty - ((ty shr up) shl up)) * sz,
                                ((tx - ((tx shr up) shl up)) + 1) * sz, ((ty - ((ty shr up) shl up)) + 1) * sz)
                        c.drawBitmap(pb, src, dst, pTile); break
                    }
                    up++
                }
            } else c.drawBitmap(bmp, null, dst, pTile)
        }
        // note holds a single message and the last writer wins. A receive error below replaces
        // "loading", and the cadastral notes replace any satellite note set earlier in the frame.
        if (loading && Cadastral.usable) note = "지적도 받는 중 …"
        Cadastral.lastError?.let { note = it }   // 수신 오류가 있으면 그것을 보여 준다
    }

    // ── 축척바: "대략 이만한 크기" 가늠용 ──
    // 목표 폭에 해당하는 실제 미터를 1·2·5 로 떨어지는 예쁜 값으로 잡아 막대로 그린다.
    private fun drawScaleBar(c: Canvas) {
        val targetPx = 110f * dp
        val m = niceStep(targetPx / scale)          // 목표폭에 가장 비슷한 예쁜 거리(m)
        val len = (m * scale).toFloat()             // 그 거리가 차지하는 픽셀폭
        val margin = 16f * dp
        val x0 = margin; val y0 = height - 22f * dp
        for (p in arrayOf(pBarHalo, pBar)) {        // 어두운/밝은 배경에서도 보이도록 흰 테두리 + 검정
            c.drawLine(x0, y0, x0 + len, y0, p)
            c.drawLine(x0, y0 - 5f * dp, x0, y0 + 1f, p)
            c.drawLine(x0 + len, y0 - 5f * dp, x0 + len, y0 + 1f, p)
        }
        val txt = when {
            // "%.0f" rounds, so 2000 m shows as "2 km" and 0.5 m as "50 cm".
            m >= 1000 -> String.format(Locale.KOREA, "%.0f km", m / 1000)
            m >= 1    -> String.format(Locale.KOREA, "%.0f m", m)
            else      -> String.format(Locale.KOREA, "%.0f cm", m * 100)
        }
        label(c, txt, x0, y0 - 8f * dp)
    }

    // 1·2·5 계열의 "예쁜" 거리로 내림.
    private fun niceStep(v: Double): Double {
        if (v <= 0 || v.isNaN() || v.isInfinite()) return 1.0
        // Round down to 1, 2 or 5 × 10^k so the bar never exceeds the target width. For example,
        // v=730 gives p=100 and f=7.3, so the result is 500 m.
        val p = 10.0.pow(floor(log10(v)))
        val f = v / p
        return when { f >= 5 -> 5.0; f >= 2 -> 2.0; else -> 1.0 } * p
    }

    // ── 방위표: 북을 가리키는 작은 지남침(우측 상단). north-up 뷰라 항상 "위=북" ──
    private fun drawNorth(c: Canvas) {
        val cxp = width - 26f * dp; val cyp = 20f * dp
        val tip = Path().apply { moveTo(cxp, cyp); lineTo(cxp - 8f * dp, cyp + 20f * dp); lineTo(cxp, cyp + 15f * dp); lineTo(cxp + 8f * dp, cyp + 20f * dp); close() }
        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f * dp }
        c.drawPath(tip, halo); c.drawPath(tip, pBar)
        // Both paints are shared with the other labels, so the centred alignment is undone right
        // after.
        pText.textAlign = Paint.Align.CENTER; pHalo.textAlign = Paint.Align.CENTER
        label(c, "N", cxp, cyp + 36f * dp)
        pText.textAlign = Paint.Align.LEFT; pHalo.textAlign = Paint.Align.LEFT
    }

    // 작은 보조 글씨 — 우하단 출처, 좌상단 안내
    private val pSmall = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x21, 0x21, 0x21); textSize = 11f * dp }
    private val pSmallHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 11f * dp; style = Paint.Style.STROKE; strokeWidth = 3f * dp }

    private fun drawNotes(c: Canvas, sat: Boolean) {
        // 출처: 위성·지적 배경은 국토교통부 브이월드. 배경이 아무것도 없으면 생략.
        val attrib = when {
            vworld && !follow && MapTiles.cadastral -> "위성·지적 © 국토교통부 브이월드"
            vworld && !follow -> "위성 © 국토교통부 브이월드"
            MapTiles.cadastral -> "지적 © 국토교통부 브이월드"
            else -> null
        }
        if (attrib != null) {
            val ay = height - 6f * dp
            // 우정렬 — 뷰 오른쪽 끝에서 6dp 안쪽에 맞춘다.
            pSmall.textAlign = Paint.Align.RIGHT; pSmallHalo.textAlign = Paint.Align.RIGHT
            c.drawText(attrib, width - 6f * dp, ay, pSmallHalo)
            c.drawText(attrib, width - 6f * dp, ay, pSmall)
            pSmall.textAlign = Paint.Align.LEFT; pSmallHalo.textAlign = Paint.Align.LEFT
        }
        val n = note ?: return
        // 안내가 한 줄에 들어가도록 뒤를 잘라 낸다.
        val maxW = width - 70f * dp
        var s = n
        // Drop two characters per step but keep at least four. After a cut, the last kept
        // character is replaced by "…".
        while (s.length > 4 && pSmall.measureText(s) > maxW) s = s.dropLast(2)
        if (s != n) s = s.dropLast(1) + "…"   // 절단된 경우에만
        val y = 18f * dp
        // pSmall is shared with the attribution text, so its dark colour is restored after the red
        // note.
        pSmall.color = Color.rgb(0xC6, 0x28, 0x28)       // 작은 빨간 캡션
        c.drawText(s, 10f * dp, y, pSmallHalo)
        c.drawText(s, 10f * dp, y, pSmall)
        pSmall.color = Color.rgb(0x21, 0x21, 0x21)
    }
}
