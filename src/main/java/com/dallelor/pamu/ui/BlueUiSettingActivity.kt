/*
 * Lets the user bind a function to the double-tap and long-press of each earbud, then reads and
 * writes those bindings over the Bluetooth service in one of two formats. getIsOrNotT10M picks the
 * format once in onCreate. Lorvevel mode uses LorvevelKeyMgr and the six-byte lorvevelKeys, and
 * the other mode uses MainGaiaManager and the four packed bytes in keys. The manager is built only
 * in onServiceConnected, after which getGAIAFeatures asks the device for its current bindings, and
 * the reply updates both the list checks and the byte array. List taps and the restore button
 * change only local state; nothing is sent until the sure button calls setUISetting.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.dallelor.eqlibrary.gaiamanager.MainGaiaManager
import com.dallelor.eqlibrary.gaiamanager.MainGaiaManager.MainGaiaManagerListener
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.BlueUIAdapter
import com.dallelor.pamu.bean.BlueUIBean
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.bluetooth.COMMAND_SET_KEYBOARD_SETING
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelKeyMgr
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelKeyMgr.HandleCallBackListener
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelKeyMgr.SendListener
import com.dallelor.pamu.utils.DigitalTrans
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.getIsOrNotT10M
import com.dallelor.pamu.utils.setStatusbarTrance
import com.dallelor.pamu.utils.showLogoImg
import com.dallelor.pamu.utils.showToastShort

/**
 * Implements the listener interfaces of both managers, so whichever one is built can hand back
 * results and send its outgoing bytes through sendGAIAPacket or sendLorvevelData.
 */
class BlueUiSettingActivity : ServiceActivity(), MainGaiaManagerListener, View.OnClickListener, HandleCallBackListener, SendListener {
    /**
     * One list backs all four ListViews. Each bean has a separate checked flag per group, so the
     * four groups act as independent single-choice lists over the same items.
     */
    private val lst: MutableList<BlueUIBean> = ArrayList()
    private var adapter: BlueUIAdapter? = null
    private var adapter1: BlueUIAdapter? = null
    private var adapter2: BlueUIAdapter? = null
    private var adapter3: BlueUIAdapter? = null
    /**
     * Index of the checked item in each group, or -1 when nothing is checked. setSingleGroupSelect
     * clears the old item through this index and then stores the new one. The groups are: left
     * double-tap (Left), left long-press (Left1), right double-tap (Right) and right long-press
     * (Right1).
     */
    private var isCheckedLeft = -1
    private var isCheckedLeft1 = -1
    private var isCheckedRight = -1
    private var isCheckedRight1 = -1
    private var mGaiaManager: MainGaiaManager? = null
    /**
     * keys holds the four GAIA binding bytes. lorvevelKeys holds six bytes indexed by rightTap
     * through leftPress.
     */
    private val keys = ByteArray(4)
    private val lorvevelKeys = ByteArray(6)
    /**
     * These values match bit 7 of a GAIA binding byte, which onGetKeyboardSet passes straight back
     * into setPackge as the ear.
     */
    private var LEFT_EAR = 0
    private val RIGHT_EAR = 1
    private val SINGLE_CLICK = 0
    private val DOUBLE_CLICK = 1
    private val LONG_CLICK = 2


    /**
     * List positions from R.array.blue_ui_set are used directly as these feature codes, which
     * setPackge stores in the low nibble.
     */
    private val ANC_MODEL = 0
    private val SIRI = 1
    private val PRE_SING = 2
    private val DOWN_SING = 3
    private val UP_VOLUME = 4
    private val DOWN_VOLUME = 5


    /**
     * Slot indices into lorvevelKeys. rightTap (0) and leftTap (1) are single-tap slots that no
     * list edits.
     */
    private val leftTap = 1
    private val rightDouble = 2
    private val leftDouble = 3
    private val rightPress = 4
    private val leftPress = 5
    private var lorvevelManager: LorvevelKeyMgr?=null
    private var isOrNotT10M:Boolean = false
    private var rightTap = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blue_ui_setting)
        setStatusbarTrance(window, false)
        // Read before initView and initTitle, because both the click handlers and the logo choice
        // depend on the mode.
        isOrNotT10M = getIsOrNotT10M(this)
        initView()
        initTitle()
    }


    override fun onClick(v: View?) {
        // Each click is matched against a fresh findViewById lookup of the three title views.
        if (v == findViewById<ImageView>(R.id.backLeft)) {
            onBackPressed()
        } else if (v == findViewById<Button>(R.id.sure)) {
            setUISetting()
        } else if (v == findViewById<ImageView>(R.id.restoreRight)) {
            restoreDefault()
        }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing until onServiceConnected has built a manager, so the first real request
        // usually comes from onServiceConnected or MESSAGE_GAIA_READY.
        getGAIAFeatures()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun getGAIAFeatures() {
        mService?.let {
            // The request is sent only when the link is connected and GAIA is ready. Otherwise it
            // waits for MESSAGE_GAIA_READY to call this again.
            if (it.connectionState == BluetoothProfile.STATE_CONNECTED && it.isGaiaReady) {
                if (isOrNotT10M){
                    lorvevelManager?.sendLorvevelRequest(LorvevelKeyMgr.Information.GET_KEY_CONFIG)
                }else{
                    mGaiaManager?.getUISeting()
                }
            }
        }
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.title_left).text = getString(R.string.ui)
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<Button>(R.id.sure).setOnClickListener(this)
        findViewById<ImageView>(R.id.restoreRight).setOnClickListener(this)
        findViewById<ImageView>(R.id.restoreRight).visibility = View.VISIBLE

        showLogoImg(this@BlueUiSettingActivity,findViewById(R.id.left_ear),isOrNotT10M, true)
        showLogoImg(this@BlueUiSettingActivity,findViewById(R.id.right_ear),isOrNotT10M,false)
    }

    /**
     * initData must fill lst before the adapters are built, because all four adapters wrap that
     * same list. Any exception here is printed and the screen is left partly wired.
     */
    private fun initView() {
        try {
            initData()
            adapter = BlueUIAdapter(this, lst, 1)
            findViewById<ListView>(R.id.left_group).adapter = adapter
            adapter1 = BlueUIAdapter(this, lst, 2)
            findViewById<ListView>(R.id.left_group2).adapter = adapter1
            adapter2 = BlueUIAdapter(this, lst, 3)
            findViewById<ListView>(R.id.right_group).adapter = adapter2
            adapter3 = BlueUIAdapter(this, lst, 4)
            findViewById<ListView>(R.id.right_group2).adapter = adapter3

            findViewById<ListView>(R.id.left_group).onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The tapped position becomes the feature code. In GAIA mode it is packed with
                    // ear and touch type, for example position 2 gives 0x00|0x10|0x02 = 0x12.
                    setSingleGroupSelect(isCheckedLeft, lst, position, adapter, 1)
                    if (isOrNotT10M){
                        lorvevelKeys[leftDouble] = getFeature(position)
                    }else{
                        keys[0] = setPackge(LEFT_EAR, DOUBLE_CLICK, position)
                    }
                }


            }
            findViewById<ListView>(R.id.left_group2).onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    setSingleGroupSelect(isCheckedLeft1, lst, position, adapter1, 2)
                    if (isOrNotT10M){
                        lorvevelKeys[leftPress] = getFeature(position)
                    }else{
                        keys[1] = setPackge(LEFT_EAR, LONG_CLICK, position)
                    }
                }


            }
            findViewById<ListView>(R.id.right_group).onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    setSingleGroupSelect(isCheckedRight, lst, position, adapter2, 3)
                    if (isOrNotT10M){
                        lorvevelKeys[rightDouble] = getFeature(position)
                    }else{
                        keys[2] = setPackge(RIGHT_EAR, DOUBLE_CLICK, position)
                    }
                }

            }

            findViewById<ListView>(R.id.right_group2).onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    setSingleGroupSelect(isCheckedRight1, lst, position, adapter3, 4)
                    if (isOrNotT10M){
                        lorvevelKeys[rightPress] = getFeature(position)
                    }else {
                        keys[3] = setPackge(RIGHT_EAR, LONG_CLICK, position)
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initData() {
        val list = resources.getStringArray(R.array.blue_ui_set)
        for (u in list) {
            val bean = BlueUIBean()
            bean.name = u
            lst.add(bean)
        }
    }


    /**
     * isCheckedPos is passed by value, so the matching field is updated inside the when on type,
     * not through the parameter. An out-of-range id, including -1, throws on lst[id] and is caught
     * here.
     */
    private fun setSingleGroupSelect(isCheckedPos: Int, lst: List<BlueUIBean>, id: Int, adapter: BaseAdapter?, type: Int) {
        try {
            if (isCheckedPos != -1) {
                val bean1 = lst[isCheckedPos]
                when (type) {
                    1 -> bean1.leftIsChecked1 = false
                    2 -> bean1.leftIsChecked2 = false

                    3 -> bean1.rightIsChecked1 = false
                    4 -> bean1.rightIsChecked2 = false
                }
            }
            val bean = lst[id]
            when (type) {
                1 -> {
                    bean.leftIsChecked1 = true
                    isCheckedLeft = id
                }
                2 -> {
                    bean.leftIsChecked2 = true
                    isCheckedLeft1 = id
                }
                3 -> {
                    bean.rightIsChecked1 = true
                    isCheckedRight = id
                }
                4 -> {
                    bean.rightIsChecked2 = true
                    isCheckedRight1 = id
                }
            }
            // Only the adapter of the changed group is refreshed, although the bean objects are
            // shared by all four.
            adapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setUISetting() {
        try {
            if (isOrNotT10M){
                // The two single-tap slots are set to 0x0A just before each send. The four
                // user-edited slots keep whatever the lists, the restore button or the last device
                // reply put there, and are 0 if none of these has run.
                lorvevelKeys[0] = 0x0A
                lorvevelKeys[1] = 0x0A
                lorvevelManager?.sendLorvevelRequest(LorvevelKeyMgr.Information.SET_KEY_CONFIG, lorvevelKeys)
            }else{
                mGaiaManager?.setUISeting(COMMAND_SET_KEYBOARD_SETING, keys)
            }
            // This logs lorvevelKeys in both branches, even when keys is what was sent.
            val data = DigitalTrans.bytesToHexString(lorvevelKeys)
            "选择情况".e(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Packs one binding into a byte: bit 7 is the ear (0x80 for right), bits 4–5 are the touch
     * type (0x10 double, 0x20 long) and the low nibble is the feature. For example, right ear,
     * long press and DOWN_SING give 0x80|0x20|0x03 = 0xA3. An unknown ear is treated as left, and
     * an unknown feature adds nothing to the low bits.
     */
    fun setPackge(/* 0 为左耳，1 为右耳 */ ear: Int, touchType: Int, feature: Int): Byte {
        var packge = 0x00
        packge = if (ear == LEFT_EAR) {
            0x00
        } else if (ear == RIGHT_EAR) {
            0x80
        } else {
            0x00
        }
        /** 0 单击，1 双击，2 长按 */
        when (touchType) {
            SINGLE_CLICK -> packge = packge or 0x00
            DOUBLE_CLICK -> packge = packge or 0x10
            LONG_CLICK -> packge = packge or 0x20
        }

        when (feature) {
            ANC_MODEL -> packge = packge or 0x00
            SIRI ->   //SIRI
                packge = packge or 0x01
            PRE_SING ->  //上一首
                packge = packge or 0x02
            DOWN_SING  ->
                packge = packge or 0x03
            UP_VOLUME ->
                packge = packge or 0x04
            DOWN_VOLUME ->
                packge = packge or 0x05
        }
        return packge.toByte()
    }

    override fun connectFailed() {}
    override fun onChargerConnected(chargerConnected: Boolean) {}
    override fun onFeatureSupported(feature: Int) {}
    override fun onFeaturesDiscovered() {}
    override fun onGetANCGainValue(value: ByteArray?) {}
    override fun onGetANCModel(value: ByteArray?) {}
    override fun onGetAPIVersion(versionMajor: Int, versionMinor: Int, versionPatch: Int) {}
    override fun onGetBatteryLevel(level: Int) {}
    override fun onGetLedControl(value: Boolean) {}
    override fun onGetRSSILevel(rssi: Int) {}
    override fun onInformationNotSupported(v: Int) {}

    /**
     * Dispatches messages from BluetoothService. Each branch casts msg.obj to the type that
     * message carries.
     */
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> refreshConnectionState(msg.obj as Int, true)
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                when (msg.obj as Int) {
                    BluetoothDevice.BOND_BONDING -> displayLongToast("Device is BONDING")
                    BluetoothDevice.BOND_BONDED -> displayLongToast("Device is BONDED")
                    else -> displayLongToast("Device is BOND NONE")
                }
            }
            // Raw Lorvevel data is handed to lorvevelManager, which reports key settings back through
            // keyGetLorvevel.
            BluetoothService.MESSAGE_VENDOR_FRAME ->{
                val bytes = msg.obj as ByteArray
                // In GAIA mode lorvevelManager is null, so the frame is only logged.
                lorvevelManager?.onReceiveData(bytes)
                val data = DigitalTrans.bytesToHexString(bytes)
                "receive".e(data)
            }
            BluetoothService.MESSAGE_GAIA_PACKET -> {
                val packet = msg.obj as ByteArray
                // When no GAIA manager was built, as in Lorvevel mode, the packet is dropped.
                mGaiaManager?.onReceiveGAIAPacket(packet)
            }
            BluetoothService.MESSAGE_GAIA_READY -> {
                getGAIAFeatures()
                "GAIA_READY".e("GAIA_READY")
            }
        }
    }

    private fun refreshConnectionState(connectionState: Int, manageSpinner: Boolean) {
        when (connectionState) {
            // Any disconnect sends the user back to MainActivity. Other states are ignored.
            BluetoothProfile.STATE_DISCONNECTED -> startActivity(Intent(this, MainActivity::class.java))
        }
    }

    override fun onServiceConnected() {
        // Only one manager is ever built per connection, chosen by the mode fixed in onCreate.
        if (isOrNotT10M){
            lorvevelManager = LorvevelKeyMgr(this,this)
        }else{
            // A transport value of 1 is kept, and any other value is passed to MainGaiaManager as
            // 0.
            val transport: Int = if (this.transport == 1) 1 else 0
            mGaiaManager = MainGaiaManager(this, transport)
        }
        getGAIAFeatures()
    }

    override fun onServiceDisconnected() {}

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        var resultCode = false
        mService?.let {
            // Returns false when no service is bound, otherwise whatever the service reports.
            resultCode = it.sendGAIAPacket(packet)
        }
        return resultCode
    }

    override fun onSetKeyboard(data: ByteArray?) {
        // Shows the success toast for every reply, whatever its data contains.
        showToastShort(this, getString(R.string.set_success))
    }

    /**
     * Called when keyboard keys setting is received.
     * @param data Return the entire packet received.
     */
    override fun onGetKeyboardSet(data: ByteArray) {
        for (d in data) {
            // Decodes the packed bytes from setPackge: bit 7 is the ear, bits 4–6 are the touch
            // type and the low nibble is the list position. For example, 0xA3 gives ear 1, type 2
            // and func 3, which checks item 3 in the right long-press group.
            val position = (d.toInt() and 0xFF) shr 7
            val feature = (d.toInt() and 0x70) shr 4
            val func = d.toInt() and 0x0f
            // Single-click entries (type 0) and types above 2 fall through with no effect. Only
            // double-tap and long-press are mirrored into the lists and keys.
            when (position) {
                0 ->{
                    when (feature) {
                        1 -> {
                            setSingleGroupSelect(isCheckedLeft, lst, func, adapter, 1)
                            // The byte is rebuilt through setPackge rather than copied, so bit 6
                            // and unknown features are dropped from keys.
                            keys[0] = setPackge(position, feature, func)
                        }
                        2 -> {
                            setSingleGroupSelect(isCheckedLeft1, lst, func, adapter1, 2)
                            keys[1] = setPackge(position, feature, func)
                        }
                    }
                }
                1 ->{
                    when (feature) {
                        1 -> {
                            setSingleGroupSelect(isCheckedRight, lst, func, adapter2, 3)
                            keys[2] = setPackge(position, feature, func)
                        }
                        2 -> {
                            setSingleGroupSelect(isCheckedRight1, lst, func, adapter3, 4)
                            keys[3] = setPackge(position, feature, func)
                        }
                    }
                }
            }
            "收到的按键设置".e(":" + position + ":" + feature + ":" + func)
        }
    }

    override fun keySetLorvevel(state: Int) {
        showToastShort(this, getString(R.string.set_success))
    }

    /**
     * Walks the reply by slot index. Slots 1, 3 and 5 are left, and every other index, including
     * any beyond 5, is right. Slots 2 and 3 are double-tap, 4 and 5 are long-press, and the rest
     * count as single-tap and are skipped.
     */
    override fun keyGetLorvevel(data: ByteArray?, mKeyMethod: Int) {
        if (data !=null){
            var size = data.size
            for (i in 0 until size) {
                val type = data[i]
                var position = -1
                val ear = if (i == leftTap || i==leftDouble || i==leftPress) LEFT_EAR else RIGHT_EAR
                val singleType = if(i == leftDouble || i == rightDouble) DOUBLE_CLICK else if (i == leftPress || i == rightPress) LONG_CLICK else SINGLE_CLICK
                // Maps the device byte back to a list position. While lorvevelManager is null this
                // gives -1, and setSingleGroupSelect catches the resulting index error.
                position = getPositon(type)
                if (ear == LEFT_EAR) {
                    when (singleType) {
                        DOUBLE_CLICK -> {
                            setSingleGroupSelect(isCheckedLeft, lst, position, adapter, 1)
                            // The raw device byte is stored as received, so an unchanged setting
                            // is sent back exactly as it came.
                            lorvevelKeys[leftDouble] = type
                        }

                        LONG_CLICK -> {
                            setSingleGroupSelect(isCheckedLeft1, lst, position, adapter1, 2)
                            lorvevelKeys[leftPress] = type
                        }
                    }
                } else if (ear == RIGHT_EAR) {
                    when (singleType) {
                        DOUBLE_CLICK -> {
                            setSingleGroupSelect(isCheckedRight, lst, position, adapter2, 3)
                            lorvevelKeys[rightDouble] = type
                        }

                        LONG_CLICK -> {
                            setSingleGroupSelect(isCheckedRight1, lst, position, adapter3, 4)
                            lorvevelKeys[rightPress] = type
                        }
                    }
                }
                "收到的按键设置".e(":" + ear + ":" + singleType + ":" + position)
            }
        }
    }

    override fun sendLorvevelData(data: ByteArray?): Boolean {
        var resultCode = false
        mService?.let {
            // Lorvevel data goes out over the same GAIA packet channel. This returns false when no
            // service is bound.
            resultCode = it.sendGAIAPacket(data)
        }
        return resultCode
    }

    /**
     * Translates a Lorvevel key byte into a list position through the manager.
     */
    private fun getPositon(type: Byte):Int {
        // Returns -1 while lorvevelManager is null.
        return lorvevelManager?.getPosition(type)?:-1
    }

    /**
     * The inverse of getPositon: turns a list position into the byte to send.
     */
    private fun getFeature(position: Int): Byte {
        // 0x94 is the byte used when lorvevelManager is null.
        return lorvevelManager?.getFeature(position)?:(0x94).toByte()
    }

    /**
     * Default bindings: left double-tap is PRE_SING, left long-press is SIRI, right double-tap is
     * DOWN_SING and right long-press is ANC_MODEL. In GAIA mode these pack to 0x12, 0x21, 0x93 and
     * 0xA0. They reach the device only when sure is pressed.
     */
    private fun restoreDefault() {
        try {
            setSingleGroupSelect(isCheckedLeft, lst, PRE_SING, adapter, 1)
            setSingleGroupSelect(isCheckedLeft1, lst, SIRI, adapter1, 2)
            setSingleGroupSelect(isCheckedRight, lst, DOWN_SING, adapter2, 3)
            setSingleGroupSelect(isCheckedRight1, lst, ANC_MODEL, adapter3, 4)

            if (isOrNotT10M){
                lorvevelKeys[leftDouble] = getFeature(PRE_SING)
                lorvevelKeys[leftPress] = getFeature(SIRI)
                lorvevelKeys[rightDouble] = getFeature(DOWN_SING)
                lorvevelKeys[rightPress] = getFeature(ANC_MODEL)
            }else{
                keys[0] = setPackge(LEFT_EAR, DOUBLE_CLICK, PRE_SING)
                keys[1] = setPackge(LEFT_EAR, LONG_CLICK,SIRI)
                keys[2] = setPackge(RIGHT_EAR, DOUBLE_CLICK, DOWN_SING)
                keys[3] = setPackge(RIGHT_EAR, LONG_CLICK, ANC_MODEL)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
