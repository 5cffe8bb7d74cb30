/*
 * Main screen: a list of saved Bluetooth devices, an ad banner fed by a view model, and a
 * right-side drawer with document, contact and about entries. addView supplies the layout, and
 * initView wires clicks, the device list, the drawer listener, the slideshow observer and the
 * banner pager, in that order. The list field is shared by the adapter, getDeviceList (run on
 * resume and when Bluetooth turns on) and deleteSelectedDevice. Tapping a row stores its transport
 * and address in shared preferences, then opens the connect screen. Back must be pressed twice
 * within two seconds to exit.
 */
package com.dallelor.pamu

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallelor.pamu.adapter.DeviceRecordAdapterR
import com.dallelor.pamu.adapter.RecyclerItemSpace
import com.dallelor.pamu.adapter.ViewPager2Adapter
import com.dallelor.pamu.bean.BluetoothBean
import com.dallelor.pamu.bean.SlideUrlBean
import com.dallelor.pamu.ui.BaseActivity
import com.dallelor.pamu.ui.ContactActivity
import com.dallelor.pamu.ui.DeviceConnectActivity
import com.dallelor.pamu.ui.DeviceScanActivity
import com.dallelor.pamu.ui.DeviceScanFragment
import com.dallelor.pamu.ui.DocumentActivity
import com.dallelor.pamu.utils.DPUtil
import com.dallelor.pamu.utils.GlobalUtil
import com.dallelor.pamu.utils.bluetoothIsConnected
import com.dallelor.pamu.utils.checkIsT10OrT10M
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.getDeviceMap
import com.dallelor.pamu.utils.isHant
import com.dallelor.pamu.utils.isSingleClick
import com.dallelor.pamu.utils.isZh
import com.dallelor.pamu.utils.saveDeviceMap
import com.dallelor.pamu.utils.showDialog2Button
import com.dallelor.pamu.utils.showToastShort
import com.dallelor.pamu.viewmodel.SlideshowViewModel
import com.to.aboomy.pager2banner.IndicatorView
import kotlinx.android.synthetic.main.activity_main.*
import androidx.lifecycle.ViewModelProvider

class MainActivity : BaseActivity(), View.OnClickListener, DeviceScanFragment.ScanFragmentListener {
    /**
     * The adapter reads the list field directly, so every change to list must be followed by
     * notifyDataSetChanged.
     */
    private var adapter: DeviceRecordAdapterR? = null
    private var fragment: DeviceScanFragment? = null
    /**
     * Row positions from the adapter index straight into this list, which getDeviceList clears and
     * refills from the stored device map.
     */
    private val list = arrayListOf<BluetoothBean>()

    /**
     * 广告轮播
     */
    private var VPAdapter: ViewPager2Adapter? = null
    /**
     * The same instance is handed to ViewPager2Adapter, so the observer rebuilds it in place
     * rather than replacing it.
     */
    private val slideList = arrayListOf<SlideUrlBean>()
    /**
     * Lazy, so the view model is first created when observeSlideshow reads slideData.
     */
    private val viewModel: SlideshowViewModel by lazy {
        ViewModelProvider(
            this,
            SlideshowViewModel.Factory(application)
        )[SlideshowViewModel::class.java]
    }

    override fun addView(): Int {
        return R.layout.activity_main
    }

    override fun initBar() {
    }

    override fun initView() {
        initEvent()
        initListView()
        initDrawerLayout()
        // The observer calls VPAdapter with ?., so data arriving before initViewPager2 only fills
        // slideList, which the adapter built next already shares.
        observeSlideshow()
        initViewPager2()
    }

    private fun initEvent() {
        add_btn.setOnClickListener(this)
        // A long press opens the scan dialog instead of the scan activity that a single click
        // opens; returning true consumes it so onClick does not also fire.
        add_btn.setOnLongClickListener { addScanFragment(); true }
        about_btn.setOnClickListener(this)
        privacyTxt.setOnClickListener(this)
        disclaimerTxt.setOnClickListener(this)
        licenceTxt.setOnClickListener(this)
        aboutTitle.setOnClickListener(this)
        contactTxt.setOnClickListener(this)
        try {
            // The title image is decoded at 250 px and never written to the disk cache.
            val options = RequestOptions()
                .override(250)
                .diskCacheStrategy(DiskCacheStrategy.NONE)//不进行磁盘缓存
            Glide.with(this).load(R.mipmap.pamu_tm)
                .apply(options)
                .into(titleTv)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initListView() {
        val layoutManager = LinearLayoutManager(this)
        device_list.layoutManager = layoutManager
        device_list.addItemDecoration(RecyclerItemSpace(DPUtil.dip2px(this, 10F)))
        adapter = DeviceRecordAdapterR(this, list)
        device_list.adapter = adapter
        // The device is saved to preferences first, then DeviceConnectActivity gets the bean as
        // extra "bean" with a shared-element transition named "deviceName"; any exception is
        // printed and the tap does nothing more.
        adapter?.onItemClickListener = { view, position ->
            try {
                saveSelectedDevice(position)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    androidx.core.util.Pair<View, String>(view, "deviceName")
                )
                val it = Intent(this, DeviceConnectActivity::class.java)
                it.putExtra("bean", list[position])
                startActivity(it, options.toBundle())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The lambda argument is the row position; the device is deleted only if the dialog is
        // confirmed.
        adapter?.onItemLongClickListener = {
            showDialog2Button(this, R.string.delMsg, R.string.delTitle) {
                deleteSelectedDevice(it)
            }
        }
        // job_time is shown only when the locale is Chinese but not Traditional Chinese.
        if (isZh(this) && !isHant(this)) {
            job_time.visibility = View.VISIBLE
        } else {
            job_time.visibility = View.GONE
        }
    }

    private fun initViewPager2() {
        try {
            val indicator = IndicatorView(this)
                .setIndicatorColor(Color.DKGRAY)
                .setIndicatorSelectorColor(Color.WHITE)

            VPAdapter = ViewPager2Adapter(this, slideList)
            vp2.setIndicator(indicator)
                .setAdapter(VPAdapter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initDrawerLayout() {
        interceptDrawerlayoutClick()
    }

    /**
     * 防止穿透点击
     * 创建并绑定 DrawerLayout.SimpleDrawerListener 借口实例
     */
    private fun interceptDrawerlayoutClick() {
        drawerLayout.addDrawerListener(drawerListener)
    }

    @SuppressLint("ClickableViewAccessibility")
    private val drawerListener = object : DrawerLayout.SimpleDrawerListener() {
        @SuppressLint("ClickableViewAccessibility")
        override fun onDrawerOpened(drawerView: View) {
            drawerView.isClickable = true // 侧拉框自身消费点击，避免点击穿透到下层
        }

        // Hiding the email list here means it starts collapsed each time the drawer is reopened
        // after contactTxt expanded it.
        override fun onDrawerClosed(drawerView: View) {
            super.onDrawerClosed(drawerView)
            if (emailsTxt.visibility == View.VISIBLE) {
                emailsTxt.visibility = View.GONE
            }
        }
    }

    /**
     * 关闭侧拉框
     */
    private fun closeDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT)
    }

    private fun saveSelectedDevice(position: Int) {
        val bean = list[position]
        // The selected device's transport and address are stored under fixed keys in
        // "GaiaControlPreferences"; apply writes them asynchronously.
        val settings = getSharedPreferences("GaiaControlPreferences", MODE_PRIVATE)
        val save = settings.edit()
        save.putInt("Transport type", bean.transport)
        save.putString("Device Bluetooth address", bean.address)
        save.apply()
        checkIsT10OrT10M(applicationContext, bean.name)
    }

    /**
     * Removes the device from the stored map and from list only when its address is a key in the
     * map, then saves the map back even when nothing changed; every path returns true.
     */
    private fun deleteSelectedDevice(position: Int): Boolean {
        return try {
            val bean = list[position]
            val allDeviceInfo = getDeviceMap(this.applicationContext)
            if (allDeviceInfo != null) {
                val entry = allDeviceInfo.keys.find { it == bean.address }
                if (entry != null) {
                    allDeviceInfo.remove(entry)
                    list.removeAt(position)
                    adapter?.notifyDataSetChanged()
                }
            }
            saveDeviceMap(this.applicationContext, allDeviceInfo)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }

    /**
     * The dialog fragment is created once and reused for every later show, under the tag "dialog".
     */
    private fun addScanFragment() {
        val ft = supportFragmentManager.beginTransaction()
        if (fragment == null) {
            fragment = DeviceScanFragment.newInstance(this)
        }
        fragment?.show(ft, "dialog")
    }

    /**
     * Any Chinese locale opens ContactActivity, and others open the first entry of address_url
     * with ACTION_VIEW; onClick calls this only when isZh is true, so from there it always takes
     * the ContactActivity branch.
     */
    private fun contactUs() {
        try {
            if (isZh(this)) {
                startIntent(ContactActivity::class.java)
            } else {
                val emailList = resources.getStringArray(
                    R.array.address_url
                )
                val uri = Uri.parse(emailList[0])
                val it = Intent(Intent.ACTION_VIEW)
                it.data = uri
                startActivity(it)
            }
            closeDrawer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // Clicks are acted on only when isSingleClick allows that view id, and views are matched
        // by identity against the synthetic layout views.
        if (v != null && isSingleClick(v.id)) {
            when (v) {
                add_btn -> {
                    startIntent(DeviceScanActivity::class.java)
                }
                about_btn -> {
                    drawerLayout.openDrawer(Gravity.RIGHT)
                }
                privacyTxt -> {
                    val title = getString(R.string.privacy)
                    // DocumentActivity gets the title plus an index: 0 for privacy, 1 for
                    // disclaimer, 2 for licence.
                    startIntent(DocumentActivity::class.java, title, 0)
                }
                disclaimerTxt -> {
                    val title = getString(R.string.disclaimer)
                    startIntent(DocumentActivity::class.java, title, 1)
                }
                licenceTxt -> {
                    val title = getString(R.string.licence)
                    startIntent(DocumentActivity::class.java, title, 2)
                }
                aboutTitle -> {
                    closeDrawer()
                }
                contactTxt -> {
                    if (isZh(this) && !isHant(this)) {
                        contactUs()
                    } else {
                        // Outside Simplified Chinese, the contact entry toggles the inline email
                        // list instead of leaving the screen.
                        if (emailsTxt.visibility != View.VISIBLE) {
                            emailsTxt.visibility = View.VISIBLE
                        } else {
                            emailsTxt.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only a result for request code 99 is handled, and it just closes the drawer.
            99 -> {
                closeDrawer()
            }
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()//获取系统时间
        // lastTime starts at -1, so the first press only shows the hint. Example: a press at 10000
        // ms sets lastTime to 10000; the next press at 11500 gives 1500 < 2000 and exits, while
        // one at 12500 resets lastTime and shows the hint again.
        if (currentTime - lastTime < 2000) {
            super.onBackPressed()
            System.exit(0)
        } else {
            lastTime = currentTime
            showToastShort(this, getString(R.string.exit_hint))
        }
    }

    private var lastTime: Long = -1

    override fun onBluetoothEnabled() {
        getDeviceList()
    }

    override fun onResume() {
        super.onResume()
        try {
            // When GlobalUtil.isExit is set, returning to this screen finishes it and ends the
            // process instead of reloading the list.
            if (GlobalUtil.isExit) {
                finish()
                System.exit(0)
            } else {
                getDeviceList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getDeviceList() {
        try {
            // With the adapter missing or Bluetooth off, the list is emptied. Otherwise each
            // stored bean has isConnect refreshed from the live connection state of its address,
            // and rows follow the map's iteration order.
            if (mBtAdapter != null && mBtAdapter.isEnabled) {
                val data = getDeviceMap(this.applicationContext)
                list.clear()
                data?.forEach { entry ->
                    val bean = entry.value
                    val device = mBtAdapter.getRemoteDevice(bean.address)
                    bean.isConnect = bluetoothIsConnected(device)
                    list.add(bean)
                }
                adapter?.notifyDataSetChanged()
            } else {
                list.clear()
                adapter?.notifyDataSetChanged()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onBluetoothDisabled() {
        super.onBluetoothDisabled()
    }

    /**
     * ScanFragmentListener callback that dismisses the cached scan dialog if one was created.
     */
    override fun downSmoothScanFragment() {
        fragment?.dismiss()
    }

    private fun observeSlideshow() {
        // Each emission replaces slideList with one SlideUrlBean per map entry, key then value; a
        // null map leaves the banner empty.
        viewModel.slideData.observe(this) { data ->
            e("data", data.toString())
            slideList.clear()
            data.data?.entries?.forEach {
                slideList.add(SlideUrlBean(it.key, it.value))
            }
            VPAdapter?.notifyDataSetChanged()
        }

        // Errors are only logged, so the banner keeps whatever slides it last had.
        viewModel.error.observe(this) { error ->
            e("data", "error")
        }
    }
}
