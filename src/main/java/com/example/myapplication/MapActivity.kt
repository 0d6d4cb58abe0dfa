/*
 * Shows a map with a text panel under it that reports the latest location fix; the location client
 * starts only once location permission is confirmed. onCreate builds one MapView and passes it
 * into Compose through AndroidView. The lifecycle callbacks forward each event to that same view.
 * It then checks permissions, and either that check or the permission result calls initLocation,
 * which registers this activity as the listener. Each fix writes the shared locationText state,
 * which recomposes the text, and moves the camera.
 */
package com.example.myapplication

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.LatLng
import com.example.myapplication.ui.theme.MyApplicationTheme
import java.text.SimpleDateFormat
import java.util.Date

class MapActivity : ComponentActivity(), AMapLocationListener {
    private var mlocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null
    /**
     * Compose state read during composition, so each write from a permission denial or a location
     * callback redraws the text; the initial value shows until one of those happens.
     */
    private val locationText = mutableStateOf("正在定位...")
    /**
     * Assigned first thing in onCreate; every later lifecycle method relies on that having
     * happened.
     */
    private lateinit var mapView: MapView

    companion object {
        /**
         * Lets onRequestPermissionsResult tell this activity's own permission request apart from
         * any other.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
    }

    override fun attachBaseContext(newBase: Context) {
        // Passes the base context through LocaleHelper.wrapContextWithSavedLocale before the
        // activity uses it, so resources resolved from this activity's context go through that
        // wrapper.
        super.attachBaseContext(LocaleHelper.wrapContextWithSavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        mapView = MapView(this)
        // Receives the same bundle that onSaveInstanceState filled, so the map can restore its own
        // state.
        mapView.onCreate(savedInstanceState)
        
        // These run before initLocation can construct a client, so the privacy flags are already
        // set when the client is created.
        AMapLocationClient.updatePrivacyShow(this, true, true)
        AMapLocationClient.updatePrivacyAgree(this, true)

        setContent {
            MyApplicationTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Reading locationText.value here subscribes this composition to the state, so
                    // later assignments recompose MapScreen with the new text.
                    MapScreen(mapView, locationText.value)
                }
            }
        }

        // Runs after setContent, so the map and the placeholder text are already in place while
        // any permission dialog is shown.
        checkAndRequestPermissions()
    }

    private fun checkAndRequestPermissions() {
        // Keeps only the permissions not yet granted; for example, if coarse is granted and fine
        // is not, only fine is requested.
        val permissionsToRequest = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // Empty means both permissions are already granted, so location starts without a dialog.
        if (permissionsToRequest.isEmpty()) {
            initLocation()
        } else {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Coarse location is enough (Android 12+ lets the user grant only approximate location).
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initLocation()
            } else {
                // No client is created in this branch, so onLocationChanged never fires and this
                // text stays.
                locationText.value = "定位权限被拒绝，无法获取位置信息"
                Log.e("MapActivity", "Location permissions denied")
            }
        }
    }

    /**
     * Creates a new client each time it is called. All options are set before setLocationOption,
     * and startLocation comes last, so the client starts with them; with a 2000 ms interval, fixes
     * arrive roughly every two seconds.
     */
    private fun initLocation() {
        // 初始化定位
        mlocationClient = AMapLocationClient(this)
        //设置定位回调监听
        mlocationClient?.setLocationListener(this)
        //初始化定位参数
        mLocationOption = AMapLocationClientOption()
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption?.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        //设置定位间隔，单位毫秒
        mLocationOption?.interval = 2000
        //设置返回地址信息
        mLocationOption?.isNeedAddress = true
        //不允许模拟位置
        mLocationOption?.isMockEnable = false
        //给定位客户端对象设置定位参数
        mlocationClient?.setLocationOption(mLocationOption)
        //启动定位
        mlocationClient?.startLocation()
    }

    /**
     * A null location is ignored and leaves the text and camera as they were.
     */
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (amapLocation != null) {
            if (amapLocation.errorCode == AMapLocation.LOCATION_SUCCESS) {
                //定位成功回调信息，设置相关消息
                val latitude = amapLocation.latitude
                val longitude = amapLocation.longitude
                val accuracy = amapLocation.accuracy
                val strBuild = StringBuilder().apply {
                    append("纬度: $latitude\n")
                    append("经度: $longitude\n")
                    append("精度: $accuracy\n")
                    // amapLocation.time is formatted as epoch milliseconds with the device's
                    // default locale.
                    append("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(amapLocation.time))}")
                }
                // The camera call that follows runs on every successful fix, so about every two
                // seconds the map re-centres at zoom 15, even if the user has panned away.
                locationText.value = strBuild.toString()
                
                // 定位成功后将地图中心移动到当前位置
                mapView.map?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(latitude, longitude),
                        15f
                    )
                )
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.errorCode + ", errInfo:"
                        + amapLocation.errorInfo)
                // On failure the camera stays put, and only the text changes; the next successful
                // fix replaces it.
                locationText.value = "定位失败: ${amapLocation.errorInfo}"
            }
        }
    }

    /**
     * The factory hands back the activity's existing MapView instead of creating one, so the
     * lifecycle forwarding below applies to the view on screen; weight(1f) gives the map all the
     * height the text leaves.
     */
    @Composable
    fun MapScreen(mapView: MapView, locationInfo: String) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 地图视图
            AndroidView(
                factory = { mapView },
                modifier = Modifier.weight(1f)
            )
            
            // 定位信息
            Text(
                text = locationInfo,
                modifier = Modifier
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Enabling the location layer is repeated on every resume and is skipped when map is null.
        mapView.onResume()
        // 开启我的位置图层
        mapView.map?.isMyLocationEnabled = true
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    /**
     * The client exists only if initLocation ran, so it is stopped and then destroyed only in that
     * case.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        if (mlocationClient != null) {
            mlocationClient?.stopLocation()
            mlocationClient?.onDestroy()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the map state that onCreate hands back to mapView.onCreate.
        mapView.onSaveInstanceState(outState)
    }
}
