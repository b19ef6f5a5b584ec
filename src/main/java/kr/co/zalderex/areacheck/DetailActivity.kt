/*
 * Shows one stored measurement record on a map. onCreate builds a column of the info rows, a
 * map-type bar, a stage and a hint, then loads the record on a background thread and hands it to
 * show. show fills the info rows, sets measureKey (the key for user-typed addresses and memos,
 * each in its own SharedPreferences file) and passes the points to the TrackView. The map bar
 * flips the shared MapTiles flags and picks between VWorld tiles drawn by TrackView and the
 * GoogleSat view beneath it. The capture menu item renders the screen, overlays a map snapshot
 * when GoogleSat is shown, and saves a JPEG under Pictures/MYGPS.
 */
package kr.co.zalderex.areacheck

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 기록 한 건의 상세 — 지도(GoogleSat) 위에 경로를 TrackView 로 얹어 보여 준다.
 */
class DetailActivity : Activity() {

  /**
   * The vertical column holds info, the map bar, the stage and the hint, in that order.
   */
  private lateinit var root: LinearLayout
  private lateinit var info: LinearLayout
  /**
   * TrackView draws the path, and also the VWorld tiles while its vworld flag is set.
   */
  private lateinit var track: TrackView
  private lateinit var stage: FrameLayout   // 지도+경로를 담는 판
  /**
   * gsat gets every lifecycle callback below forwarded to it.
   */
  private lateinit var gsat: GoogleSat

  private lateinit var btnSat: TextView
  private lateinit var btnCad: TextView

  /** 저장할 사진의 이름 — 종류와 날짜·시각 */
  private var shotName = "측정"

  /**
   * Start and resume events reach gsat after super; pause, stop and destroy reach it before super.
   */
  override fun onStart() { super.onStart(); gsat.onStart() }
  override fun onResume() { super.onResume(); gsat.onResume() }
  override fun onPause() { gsat.onPause(); super.onPause() }
  override fun onStop() { gsat.onStop(); super.onStop() }
  /**
   * VWorldSat.onFail holds a lambda that uses this activity and track, so it is cleared before the
   * activity goes away.
   */
  override fun onDestroy() { VWorldSat.onFail = null; gsat.onDestroy(); super.onDestroy() }
  override fun onLowMemory() { super.onLowMemory(); gsat.onLowMemory() }
  /**
   * gsat writes its map state into the bundle, which onCreate later passes back to GoogleSat as
   * savedInstanceState.
   */
  override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); gsat.onSave(out) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The up arrow arrives in onOptionsItemSelected as android.R.id.home and finishes the screen.
    actionBar?.setDisplayHomeAsUpEnabled(true)
    title = "측정 기록"

    val pad = Ui.dp(this, 12)
    root = Ui.col(this)

    info = Ui.col(this).apply { setPadding(pad, pad, pad, pad / 2) }

    // The three map sources are set up before the tile flags are reset and before TrackView and
    // GoogleSat are built.
    MapTiles.init(this)
    Cadastral.init(this)
    VWorldSat.init(this)
    // 브이월드가 안 된 이유를 사용자가 알게 하고 구글 위성으로 바꾼다
    VWorldSat.onFail = {
      if (MapTiles.satellite && track.vworld) {
        // The callback reacts only while satellite is on and VWorld is the active source. It shows
        // lastError, or a default message if that is null, and then falls back to Google.
        Toast.makeText(this, VWorldSat.lastError ?: "브이월드를 쓸 수 없어 구글 위성으로 바꿉니다", Toast.LENGTH_LONG).show()
        useGoogle()
      }
    }
    // 위성·지적도 모두 끈 채로 시작한다
    MapTiles.satellite = false
    // The flags live in MapTiles and are shared, so each opening starts with both layers off
    // whatever the last screen left. buildMapBar reads them just below.
    MapTiles.cadastral = false
    track = TrackView(this)
    // GoogleSat receives the track along with the saved state.
    gsat = GoogleSat(this, savedInstanceState, track)
    // The map view is added first and the track second, so the path is drawn above the map.
    stage = FrameLayout(this).apply {
      addView(gsat.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      addView(track, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
    // buildMapBar assigns btnSat and btnCad, which refreshMapBar and the toggles use later.
    val mapBar = buildMapBar()

    val hint = Ui.text(this, "두 손가락으로 확대 · 밀어서 옮기기 · 두 번 두드리면 맞춤", 12f, Ui.SUB)
      .apply { setPadding(pad, Ui.dp(context, 4), pad, Ui.dp(context, 8)) }

    root.addView(info, Ui.matchW())
    root.addView(mapBar, Ui.matchW())
    // Weight 1 lets the stage take all the height left after the info rows, the bar and the hint.
    root.addView(stage, Ui.weight(1f, false))
    root.addView(hint, Ui.matchW())
    setContentView(root)

    val db = intent.getStringExtra(EXTRA_DB)
    val fname = intent.getStringExtra(EXTRA_FNAME)
    val orphan = intent.getBooleanExtra(EXTRA_ORPHAN, false)
    val device = intent.getStringExtra(EXTRA_DEVICE) ?: ""
    // If db or fname is missing the screen closes. A missing device becomes an empty string, which
    // hides the device suffix and makes measureKey start with "/".
    if (db == null || fname == null) { finish(); return }

    // The database lookup runs off the UI thread. Any exception counts the same as "not found" and
    // shows the warning text.
    Thread {
      val m = try { MeasureDb.find(File(db), fname, orphan) } catch (e: Exception) { null }
      runOnUiThread { if (m == null) info.addView(Ui.text(this, "기록을 찾지 못했습니다.", 16f, Ui.WARN)) else show(m, device) }
    }.start()
  }

  /** 지도 종류 단추 — 위성 사진과 지적도 */
  private fun buildMapBar(): LinearLayout {
    val pad = Ui.dp(this, 12)
    val bar = Ui.row(this).apply {
      setPadding(pad, 0, pad, Ui.dp(context, 6))
    }
    btnSat = mapBtn("위성영상") { toggleSat() }
    btnCad = mapBtn("지적도") { toggleCad() }
    bar.addView(btnSat, Ui.wrap().apply { rightMargin = Ui.dp(this@DetailActivity, 6) })
    bar.addView(btnCad, Ui.wrap())
    refreshMapBar()
    return bar
  }

  /**
   * Builds a button as a clickable TextView whose on or off look comes only from refreshMapBar.
   */
  private fun mapBtn(label: String, click: () -> Unit): TextView =
    Ui.text(this, label, 14f, Ui.INK).apply {
      gravity = Gravity.CENTER
      setPadding(Ui.dp(context, 14), Ui.dp(context, 7), Ui.dp(context, 14), Ui.dp(context, 7))
      setOnClickListener { click() }
    }

  /** 위성영상을 켜고 끈다. 켤 때는 브이월드를 먼저 쓰고, 쓸 수 없으면 구글 위성으로 간다. */
  private fun toggleSat() {
    // The flag is flipped first and then the branch reads the new value. Turning it on uses VWorld
    // when VWorldSat.usable is true, and Google otherwise. Turning it off clears vworld and hides
    // gsat.
    MapTiles.satellite = !MapTiles.satellite
    if (MapTiles.satellite) {
      // 브이월드 → 쓸 수 없으면 구글
      if (VWorldSat.usable) track.vworld = true else useGoogle()
    } else {
      track.vworld = false
      gsat.hide()
    }
    refreshMapBar()
    // Redraws the track so it picks up the changed flags.
    track.invalidate()
  }

  /** 위성 폴백: 구글 위성을 붙인다. 구글 키가 없으면 타일이 비어 보일 수 있어 그 이유를 알려 둔다. */
  private fun useGoogle() {
    // Clearing vworld stops TrackView from drawing VWorld tiles, so the GoogleSat view underneath
    // shows through. Both toggleSat and the onFail callback call this.
    track.vworld = false
    // A missing key only brings up a warning; gsat.show still runs.
    if (!gsat.hasKey) Toast.makeText(this, "구글 지도 키가 없어 위성사진이 안 나올 수 있습니다 (local.properties 의 MAPS_API_KEY)", Toast.LENGTH_LONG).show()
    gsat.show()
  }

  /** 지적도를 켜고 끈다 — 브이월드 키가 없으면 알려 준다. */
  private fun toggleCad() {
    // The flag flips even without a key. The warning appears only when turning the layer on.
    MapTiles.cadastral = !MapTiles.cadastral
    if (MapTiles.cadastral && !Cadastral.hasKey) {
      Toast.makeText(this, "브이월드 키가 없어 지적도를 받을 수 없습니다 (local.properties 의 VWORLD_KEY)", Toast.LENGTH_LONG).show()
    }
    refreshMapBar()
    track.invalidate()
  }

  private fun refreshMapBar() {
    // A button that is on gets white text on an accent fill; one that is off gets ink text, no
    // fill and a 1dp grey outline. Both use 16dp corners.
    for ((b, on) in listOf(btnSat to MapTiles.satellite, btnCad to MapTiles.cadastral)) {
      b.setTextColor(if (on) Color.WHITE else Ui.INK)
      b.background = GradientDrawable().apply {
        cornerRadius = Ui.dp(this@DetailActivity, 16).toFloat()
        if (on) setColor(Ui.ACCENT) else { setColor(Color.TRANSPARENT); setStroke(Ui.dp(this@DetailActivity, 1), 0xFFBDBDBD.toInt()) }
      }
    }
  }

  private fun show(m: Measure, device: String) {
    title = "${m.kind}  ${m.day}"
    // shotName joins kind, day and time with underscores. compose later strips characters that
    // files cannot hold.
    shotName = "${m.kind}_${m.day}_${m.time}"
    actionBar?.subtitle = "MYGPS 제공"
    val c = m.calc

    // 주소·비고를 저장하는 키 — 기기 이름과 파일 이름
    measureKey = device + "/" + m.fname
    // The time is appended after three spaces only when it is non-empty.
    info.addView(Ui.pair(this, "날짜", m.day + if (m.time.isNotEmpty()) "   " + m.time else ""))
    info.addView(Ui.pair(this, "종류", m.kind + if (device.isNotEmpty()) "   ($device)" else ""))
    // 면적은 기기가 적은 값이 있으면 그것을 쓴다
    val big =
      if (m.isArea) Ui.pair(this, "면적", Geo.fmtArea(m.deviceAreaM2 ?: c.areaM2), Ui.ACCENT)
      else Ui.pair(this, "길이", Geo.fmtLen(c.lengthM), Ui.ACCENT)
    (big.getChildAt(1) as TextView).apply { textSize = 20f; setTypeface(typeface, Typeface.BOLD) }
    // For an area, deviceAreaM2 wins over the computed area whenever it is non-null. Child 1 of
    // the pair row is its value TextView, which is enlarged to 20sp bold.
    info.addView(big)
    // The location and address rows appear only when there is at least one point. Locale.US keeps
    // a dot as the decimal mark in the six-decimal coordinates.
    c.pts.firstOrNull()?.let {
      info.addView(Ui.pair(this, "위치", "%.6f, %.6f".format(Locale.US, it.lat, it.lon)))
      showAddress(it)
    }
    // showAddress and showMemo both read measureKey, so it must be assigned before they run in
    // this method.
    showMemo()
    // Shows how many jump points were left out of the drawing and the calculation.
    if (c.jumps.isNotEmpty()) info.addView(Ui.pair(this, "튄 점", "${c.jumps.size}개 - 그림과 계산에서 뺐습니다", Ui.WARN))

    // The track gets the same points used for the figures above, with the jump points already
    // removed.
    track.setTrack(c.pts, m.isArea)
  }

  // ── 주소 ────────────────────────────────────────────────────────────
  //
  // 찾은 주소를 채워 두고, 사용자가 눌러서 고칠 수 있게 한다.

  private lateinit var addrView: TextView
  /**
   * Holds the last successful lookup text, which may be two lines, jibun then road, so the user
   * can revert to it.
   */
  private var autoAddr: String? = null
  /**
   * Stores user-typed addresses keyed by measureKey, so they persist for each record across
   * openings.
   */
  private val userAddr by lazy { getSharedPreferences("addr_user", MODE_PRIVATE) }
  private var measureKey = ""

  /**
   * The row first shows "searching". A saved user address replaces that right away, and the
   * background lookup then fills in whatever is still not set.
   */
  private fun showAddress(p: GeoPt) {
    val row = Ui.pair(this, "주소", "찾는 중 …", Ui.SUB)
    addrView = row.getChildAt(1) as TextView
    row.setOnClickListener { editAddress() }
    row.isClickable = true
    info.addView(row)

    // 사용자가 직접 적은 주소가 있으면 그걸 우선한다
    userAddr.getString(measureKey, null)?.let { setAddr(it, true) }

    // The jibun address is preferred over the road one, and both lines show only when both exist
    // and differ. No address counts as not found. An IOException gives the offline text, and any
    // other error gives its message.
    Thread {
      val (text, found) = try {
        KakaoAddress.lookup(this, p.lat, p.lon).let { a ->
          (a.jibun ?: a.road)?.let {
            // 도로명과 지번이 다르면 둘 다 보여 준다
            val both = a.road != null && a.jibun != null && a.road != a.jibun
            (if (both) "$it\n${a.road}" else it) to true
          } ?: ("주소가 없는 곳입니다" to false)
        }
      } catch (e: IOException) { "인터넷이 없어 주소를 찾지 못했습니다" to false }
        catch (e: Exception) { (e.message ?: "주소를 찾지 못했습니다") to false }
      runOnUiThread {
        // autoAddr is kept even when a user address exists, so the "back to automatic" button can
        // restore it; the user address still stays on screen.
        if (found) autoAddr = text
        if (userAddr.getString(measureKey, null) != null) return@runOnUiThread
        if (found) setAddr(text, false)
        else {
          // Failure text is shown smaller and grey, with a hint that tapping lets the user type
          // the address.
          addrView.text = "$text  (눌러서 직접 입력)"
          addrView.setTextColor(Ui.SUB)
          addrView.textSize = 13f
        }
      }
    }.start()
  }

  /**
   * An edited address gets a "(수정함)" suffix. The spans start at st, the length before appending,
   * so only the suffix is coloured and shrunk to 0.8. An automatic address gets a pencil mark
   * instead.
   */
  private fun setAddr(text: String, edited: Boolean) {
    addrView.textSize = 16f
    addrView.setTextColor(Ui.INK)
    addrView.text =
      if (edited) SpannableStringBuilder(text).apply {
        val st = length
        append("  (수정함)")
        setSpan(ForegroundColorSpan(Ui.ACCENT), st, length, 0)
        setSpan(RelativeSizeSpan(0.8f), st, length, 0)
      } else "$text  ✎"
  }

  private fun editAddress() {
    // The dialog starts from the saved user address, else the first line of autoAddr, else an
    // empty field.
    val cur = userAddr.getString(measureKey, null) ?: autoAddr?.substringBefore('\n') ?: ""
    val pad = Ui.dp(this, 20)
    val edit = EditText(this).apply {
      setText(cur)
      setSelection(text.length)
      hint = "예) 경기 화성시 ○○면 ○○리 154-2"
    }
    val box = Ui.col(this).apply { setPadding(pad, Ui.dp(context, 8), pad, 0); addView(edit, Ui.matchW()) }
    val dlg = AlertDialog.Builder(this)
      .setTitle("주소 고치기")
      .setMessage("좌표·지적 오차로 옆 필지 주소가 나올 수 있습니다. 맞는 주소로 고쳐 주세요.")
      .setView(box)
      .setPositiveButton("저장") { _, _ ->
        val t = edit.text.toString().trim()
        // Blank input after trimming closes the dialog and leaves the saved address unchanged.
        if (t.isEmpty()) return@setPositiveButton
        userAddr.edit().putString(measureKey, t).apply()
        setAddr(t, true)
      }
      .setNegativeButton("취소", null)
    // The revert button is offered only when a user address is saved. It removes that address and
    // shows autoAddr, or the tap hint if no lookup succeeded.
    if (userAddr.getString(measureKey, null) != null) {
      dlg.setNeutralButton("자동 주소로") { _, _ ->
        userAddr.edit().remove(measureKey).apply()
        autoAddr?.let { setAddr(it, false) } ?: run { addrView.text = "(눌러서 직접 입력)" }
      }
    }
    dlg.show()
  }

  // ── 비고 ────────────────────────────────────────────────────────────
  //
  // 앱이 알 수 없는 것을 사용자가 기록마다 적어 둔다.

  private lateinit var memoView: TextView
  /**
   * Memos sit in their own preferences file but use the same measureKey as addresses.
   */
  private val userMemo by lazy { getSharedPreferences("memo_user", MODE_PRIVATE) }
  /**
   * Caps both what can be typed and what gets saved.
   */
  private val MEMO_MAX = 100

  private fun showMemo() {
    val row = Ui.pair(this, "비고", "")
    memoView = row.getChildAt(1) as TextView
    row.setOnClickListener { editMemo() }
    row.isClickable = true
    info.addView(row)
    // A missing or empty memo shows the grey tap hint.
    setMemo(userMemo.getString(measureKey, null))
  }

  private fun setMemo(text: String?) {
    if (text.isNullOrEmpty()) {
      memoView.text = "(눌러서 입력)"
      memoView.setTextColor(Ui.SUB)
      memoView.textSize = 13f
    } else {
      memoView.text = "$text  ✎"
      memoView.setTextColor(Ui.INK)
      memoView.textSize = 15f
    }
  }

  private fun editMemo() {
    val cur = userMemo.getString(measureKey, null) ?: ""
    val pad = Ui.dp(this, 20)
    val count = Ui.text(this, "", 12f, Ui.SUB).apply { gravity = Gravity.END }
    val edit = EditText(this).apply {
      // LengthFilter stops typing past 100 characters, and the take in the save handler caps the
      // saved text again.
      filters = arrayOf(InputFilter.LengthFilter(MEMO_MAX))
      inputType = InputType.TYPE_CLASS_TEXT or
        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
        InputType.TYPE_TEXT_FLAG_MULTI_LINE
      minLines = 2
      maxLines = 5
      gravity = Gravity.TOP or Gravity.START
      setText(cur)
      setSelection(text.length)
      hint = "예) 김○○ 논, 동쪽 둑 포함"
      // The counter updates on every change; for example, 37 characters show "37 / 100".
      fun upd() { count.text = "${text.length} / $MEMO_MAX" }
      upd()
      addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, i: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence, i: Int, b: Int, a: Int) { upd() }
        override fun afterTextChanged(s: Editable?) {}
      })
    }
    val box = Ui.col(this).apply {
      setPadding(pad, Ui.dp(context, 8), pad, 0)
      addView(edit, Ui.matchW())
      addView(count, Ui.matchW())
    }
    val dlg = AlertDialog.Builder(this)
      .setTitle("비고 (최대 ${MEMO_MAX}자)")
      .setView(box)
      .setPositiveButton("저장") { _, _ ->
        val t = edit.text.toString().trim().take(MEMO_MAX)
        // Saving blank text removes the entry instead of storing an empty string.
        if (t.isEmpty()) userMemo.edit().remove(measureKey).apply()
        else userMemo.edit().putString(measureKey, t).apply()
        setMemo(t)
      }
      .setNegativeButton("취소", null)
    // The clear button appears only when a memo existed when the dialog opened.
    if (cur.isNotEmpty()) {
      dlg.setNeutralButton("지우기") { _, _ ->
        userMemo.edit().remove(measureKey).apply()
        setMemo(null)
      }
    }
    dlg.show()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // The single capture item is always shown in the action bar.
    menu.add(0, M_CAP, 0, "캡쳐").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) { finish(); return true }
    if (item.itemId == M_CAP) { capture(); return true }
    return super.onOptionsItemSelected(item)
  }

  // ── 캡쳐 ────────────────────────────────────────────────────────────
  //
  // 화면 전체를 비트맵에 그리고, 구글 지도가 떠 있으면 그 스냅숏을 지도 자리에 겹친다.

  private fun capture() {
    // Android 10 미만은 저장 권한이 있어야 사진 폴더에 쓸 수 있다
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Before Android 10, a missing permission means the code asks for it and stops here.
      // onRequestPermissionsResult calls capture again if it is granted.
      requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_WRITE)
      return
    }
    // 첫 배치 전에 찍으면 0x0 비트맵이 나온다
    if (root.width == 0 || root.height == 0) return
    // When the map is shown, compose runs later inside the snapshot callback; otherwise it runs at
    // once with null.
    if (gsat.shown) gsat.snapshot { compose(it) }
    else compose(null)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != REQ_WRITE) return
    // Only one permission was requested, so checking the first result is enough.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) capture()
    else Toast.makeText(this, "저장 권한이 없어 캡쳐를 저장하지 못했습니다", Toast.LENGTH_LONG).show()
  }

  /** [gmap] 은 구글 지도의 스냅숏, 지도가 떠 있지 않으면 null — 있으면 지도 자리에 그리고
   *  그 위에 경로를 다시 얹는다. */
  private fun compose(gmap: Bitmap?) {
    // The bitmap is the size of root at 4 bytes per pixel; for example, 1080×2000 takes about 8.6
    // MB. If memory runs out, a toast appears and nothing is saved.
    val bmp = try { Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888) }
      catch (e: OutOfMemoryError) { Toast.makeText(this, "메모리가 모자라 캡쳐하지 못했습니다", Toast.LENGTH_LONG).show(); return }
    val c = Canvas(bmp)
    // The white fill goes down first, so any transparent parts of the layout come out white.
    c.drawColor(Color.WHITE)
    root.draw(c)

    if (gmap != null) {
      c.save()
      // The canvas shifts to the stage origin, the snapshot is scaled to fill the stage, and then
      // the canvas shifts by the track's offset inside the stage and redraws the path over the
      // map.
      c.translate(stage.left.toFloat(), stage.top.toFloat())
      c.drawBitmap(gmap, null, Rect(0, 0, stage.width, stage.height), Paint(Paint.FILTER_BITMAP_FLAG))
      c.translate(track.left.toFloat(), track.top.toFloat())
      track.draw(c)
      c.restore()
    }

    // 파일 이름에 쓸 수 없는 글자를 지운다
    val safe = shotName.replace(Regex("[^0-9A-Za-z가-힣_-]"), "")
    // The name keeps only letters, digits, Hangul, "_" and "-". For example, a time of "12:30"
    // becomes "1230". The current HHmmss is added before ".jpg".
    val name = "MYGPS_${safe}_" +
      SimpleDateFormat("HHmmss", Locale.KOREA).format(Date()) + ".jpg"
    // Saving happens off the UI thread. The bitmap is recycled whether or not saving worked, and
    // the toast shows either the error message or the class name.
    Thread {
      val err = try { saveToPictures(bmp, name); null } catch (e: Exception) { e.message ?: e.javaClass.simpleName }
      bmp.recycle()
      runOnUiThread {
        if (err != null) Toast.makeText(this, "캡쳐를 저장하지 못했습니다: $err", Toast.LENGTH_LONG).show()
        else Toast.makeText(this, "사진에 저장했습니다 (사진 › MYGPS › $name)", Toast.LENGTH_LONG).show()
      }
    }.start()
  }

  /** Android 10 부터는 MediaStore 로, 9 이하는 일반 파일로 사진 폴더의 MYGPS 에 저장한다. */
  @Throws(FileNotFoundException::class)
  private fun saveToPictures(bmp: Bitmap, name: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val cr = contentResolver
      val v = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MYGPS")
        // IS_PENDING 1 keeps the new entry hidden from other apps until writing is done.
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
      val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
        ?: throw IllegalStateException("사진 폴더를 열 수 없습니다")
      try {
        // A null stream throws inside use, and the catch below then deletes the inserted entry.
        cr.openOutputStream(uri).use { out ->
          if (out == null) throw IllegalStateException("사진 파일을 쓸 수 없습니다")
          bmp.compress(Bitmap.CompressFormat.JPEG, 92, out)
        }
        // Clearing first means the update changes only the pending flag, back to 0.
        v.clear(); v.put(MediaStore.Images.Media.IS_PENDING, 0)
        cr.update(uri, v, null, null)
      } catch (e: Exception) { cr.delete(uri, null, null); throw e }   // 반쯤 쓴 껍데기는 두지 않는다
    } else {
      // Before Android 10 the file goes straight into the public Pictures/MYGPS folder. The result
      // of mkdirs is not checked.
      val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MYGPS")
        .apply { mkdirs() }
      val f = File(dir, name)
      f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
      // The scan adds the new file to the media index so photo apps can find it.
      MediaScannerConnection.scanFile(this, arrayOf(f.path), arrayOf("image/jpeg"), null)
    }
  }

  /**
   * The EXTRA keys name the intent values read in onCreate. M_CAP is the menu item id, and
   * REQ_WRITE matches the permission result to its request.
   */
  companion object {
    const val EXTRA_DB = "db"
    const val EXTRA_FNAME = "fname"
    const val EXTRA_ORPHAN = "orphan"
    const val EXTRA_DEVICE = "device"
    private const val M_CAP = 1
    private const val REQ_WRITE = 41
  }
}
