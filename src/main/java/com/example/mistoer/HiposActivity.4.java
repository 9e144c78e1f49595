/*
 * Drives a K60/HIPOS receipt and label printer from a Flutter activity. It powers the printer up
 * on demand, keeps it on, and checks state before each job. Flutter requests such as setPaperMode
 * and handlePrintLabel first bring the printer to a ready state. They then configure it or print,
 * and answer through the MethodChannel.Result. The fields manager and isPrinterPoweredOn are
 * shared state: initPrinterService sets both, shutdownPrinter clears both, and most checks read
 * them together with PrinterUtils.isOpened().
 */
package com.example.mistoer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.rsk.printerlibrary.ESC;
import com.rsk.printerlibrary.PrinterManager;
import com.rsk.printerlibrary.PrinterPort;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;

public class HiposActivity extends FlutterActivity {
    /**
     * Obtained from PrinterUtils.getManager() during initPrinterService and set back to null
     * whenever the printer is shut down or fails to start.
     */
    private PrinterManager manager;
    /**
     * Set true only after PrinterUtils.init() succeeds, so it can disagree with isOpened() after
     * an external close; initPrinterService checks for that mismatch.
     */
    private boolean isPrinterPoweredOn = false; // 跟踪打印机电源状态
    /**
     * Holds the reply of a print request parked while storage permission is requested; only one
     * request is held, and a later one replaces it.
     */
    private MethodChannel.Result pendingPrintResult;
    private MethodCall pendingPrintCall;
    // K60打印机电源管理
    private Handler printerPowerHandler;
    /**
     * The runnable only logs, so the removeCallbacks in resetPrinterPowerOffTimer just drops any
     * queued copy of it.
     */
    private Runnable printerPowerOffRunnable;
    private void initPrinterPowerManagement() {
        // Bound to the main looper, so any posted runnable runs on the UI thread.
        printerPowerHandler = new Handler(Looper.getMainLooper());

        // 空闲断电已停用，旧的断电任务只记录日志
        printerPowerOffRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("PrintService", "已忽略旧的K60空闲断电任务");
            }
        };
        
        Log.d("PrintService", "K60电源管理初始化完成：应用运行期间保持打印机开启");
    }
    
    private void resetPrinterPowerOffTimer() {
        if (printerPowerHandler != null && printerPowerOffRunnable != null) {
            printerPowerHandler.removeCallbacks(printerPowerOffRunnable);
            
            Log.d("PrintService", "K60打印机保持开启，已取消空闲自动断电");
        }
    }
    /**
     * Returns false when the port is closed, the status map is null or the query fails.
     * Overheating is rethrown as an IllegalStateException rather than reported as false.
     */
    private boolean isPrinterResponsive() {
        if (manager == null || !PrinterUtils.getInstance().isOpened()) {
            return false;
        }
        try {
            HashMap<String, Boolean> hashMap = manager.getStatus();
            if (hashMap == null) {
                Log.w("PrintService", "K60状态查询无响应");
                return false;
            }
            
            // 只检查真正影响打印的错误状态
            boolean overheating = Boolean.TRUE.equals(hashMap.get("overheating"));
            boolean lackOfPaper = Boolean.TRUE.equals(hashMap.get("lackOfPaper"));
            
            Log.d("PrintService", "K60真实状态: overheating=" + overheating + ", lackOfPaper=" + lackOfPaper);
            
            // 过热直接抛出异常，缺纸只记录警告
            if (overheating) {
                throw new IllegalStateException("K60打印头过热，请稍候再打印");
            }
            if (lackOfPaper) {
                Log.w("PrintService", "K60报告缺纸或盖未合好，继续交由打印控制器确认");
            }
            
            return true;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            Log.w("PrintService", "K60状态查询异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    private boolean checkPaper() {
        byte[] data = new byte[50];
        int length = ESC.getInstance().getStatusInfo(data, 50);
        // Paper is reported missing only when exactly one byte comes back and it equals 0x0c. Two
        // bytes, or a read of 0 or less, gives false.
        boolean lackOfPaper = length == 1 && (data[0] & 0xFF) == 0x0c;
        Log.d("PrintService", "K60官方缺纸检查: length=" + length
                + ", status=" + (length > 0 ? (data[0] & 0xFF) : -1)
                + ", lackOfPaper=" + lackOfPaper);
        return lackOfPaper;
    }

    private Integer queryK60OfflineCauseStatus() {
        byte[] data = new byte[16];
        try {
            // Sends a three-byte control command and then polls for the reply. sendResult is only
            // logged, not checked.
            int sendResult = PrinterPort.sendCtl(new byte[]{0x10, 0x04, 0x02}, 3);
            int length = 0;
            // Up to 8 reads with 5 ms sleeps between them, so it waits about 35 ms at most before
            // giving up.
            for (int i = 0; i < 8 && length <= 0; i++) {
                if (i > 0) {
                    Thread.sleep(5);
                }
                length = PrinterPort.readData(data, 16);
            }
            if (length <= 0) {
                Log.w("PrintService", "K60实时开盖状态查询无响应, sendResult=" + sendResult);
                return null;
            }
            // Only the first reply byte is used, masked to the range 0–255.
            int offlineCause = data[0] & 0xFF;
            Log.d("PrintService", "K60实时离线原因状态: 0x" + Integer.toHexString(offlineCause) + ", length=" + length);
            return offlineCause;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w("PrintService", "K60实时开盖状态查询被中断", e);
        } catch (Exception e) {
            Log.w("PrintService", "K60实时开盖状态查询失败: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first failure throws. Order: port and power state,
     * single-byte paper status, offline-cause bits, then the manager status map as a fallback.
     */
    private void checkPrinterBeforePrint() {
        if (!PrinterUtils.getInstance().isOpened() || manager == null || !isPrinterPoweredOn) {
            Log.w("PrintService", "K60打印已取消：打印机串口未打开");
            throw new IllegalStateException("K60打印机未打开");
        }
        if (checkPaper()) {
            Log.w("PrintService", "K60打印已取消：打印机缺纸");
            throw new IllegalStateException("打印机后盖被开启或缺纸");
        }
        Integer offlineCause = queryK60OfflineCauseStatus();
        // A successful offline-cause reply is final: the getStatus fallback below runs only when
        // that query returned null.
        if (offlineCause != null) {
            // Bits are tested in priority order. For example, 0x24 has both 0x04 and 0x20 set and
            // is reported by the 0x04 branch.
            if ((offlineCause & 0x04) != 0) {
                Log.w("PrintService", "K60打印已取消：打印机盖未合好");
                throw new IllegalStateException("打印机后盖被开启或缺纸");
            }
            if ((offlineCause & 0x20) != 0) {
                Log.w("PrintService", "K60打印已取消：缺纸导致打印停止");
                throw new IllegalStateException("打印机后盖被开启或缺纸");
            }
            if ((offlineCause & 0x40) != 0) {
                Log.w("PrintService", "K60打印已取消：打印机报告硬件错误");
                throw new IllegalStateException("K60打印机状态异常，请检查纸张和打印机盖");
            }
            return;
        }
        HashMap<String, Boolean> status = manager.getStatus();
        if (status == null) {
            throw new IllegalStateException("K60打印机状态无响应，请检查打印机盖和纸张");
        }
        if (Boolean.TRUE.equals(status.get("overheating"))) {
            throw new IllegalStateException("K60打印头过热，请稍候再打印");
        }
        if (Boolean.TRUE.equals(status.get("lackOfPaper"))) {
            throw new IllegalStateException("打印机后盖被开启或缺纸");
        }
    }

    private void restartPrinterService() {
        Log.w("PrintService", "K60控制器无响应，执行一次完整断电重启");
        // shutdownPrinter clears manager and the power flag, so initPrinterService starts from a
        // clean state; the 500 ms pause separates the two.
        shutdownPrinter();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        initPrinterService();
    }

    // 确保打印机已开启
    private void ensurePrinterReady() {
        // initPrinterService never throws and reports failure only through the fields, so the same
        // condition is tested again afterwards.
        if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened()) {
            Log.d("PrintService", "检测到打印机未开启，正在开启并初始化...");
            initPrinterService();
        }
        if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened()) {
            throw new IllegalStateException("K60打印机启动失败");
        }

        // A single full restart is tried. An overheating exception from isPrinterResponsive passes
        // straight up to the caller.
        if (!isPrinterResponsive()) {
            restartPrinterService();
            if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened() ||
                    !isPrinterResponsive()) {
                throw new IllegalStateException("K60打印机无响应，请检查打印机盖和纸张");
            }
        }

        // K60保持开启，取消空闲断电计时
        resetPrinterPowerOffTimer();
    }

    private void configureHiposPaperMode(boolean isLabelMode) {
        if (manager == null || !isPrinterPoweredOn) {
            throw new IllegalStateException("HIPOS打印机未就绪");
        }

        // PrintInit runs before the black-mark search setting is changed, so the new mode is
        // applied after the printer is reset.
        manager.PrintInit();
        if (isLabelMode) {
            manager.OpenBlackSearch();
            Log.d("PrintService", "HIPOS纸张模式：标签纸，已开启黑标搜索");
        } else {
            manager.closeBlackSearch();
            Log.d("PrintService", "HIPOS纸张模式：小票纸，已关闭黑标搜索");
        }
    }

    private void setPaperMode(MethodCall call, MethodChannel.Result result) {
        try {
            Boolean isLabelMode = call.argument("labelMode");
            // A missing labelMode is rejected before the printer is touched or powered up.
            if (isLabelMode == null) {
                result.error("INVALID_ARGUMENT", "labelMode不能为空", null);
                return;
            }
            ensurePrinterReady();
            configureHiposPaperMode(isLabelMode);
            result.success(true);
        } catch (Exception e) {
            Log.e("PrintService", "切换HIPOS纸张模式失败: " + e.getMessage(), e);
            result.error("PAPER_MODE_ERROR", "切换纸张模式失败: " + e.getMessage(), null);
        }
    }
    
    
    
    // 立即关闭打印机电源并复位状态
    private void shutdownPrinter() {
        try {
            PrinterUtils printerUtils = PrinterUtils.getInstance();
            // 仅在打印机存在或串口已打开时才执行销毁操作
            if (manager != null || printerUtils.isOpened()) {
                printerUtils.destroy();
                Log.d("PrintService", "打印机电源已关闭");
            }
        } catch (Exception e) {
            Log.e("PrintService", "关闭打印机电源失败: " + e.getMessage(), e);
        } finally {
            isPrinterPoweredOn = false;
            manager = null;
        }
    }

    private void initPrinterService() {
        try {
            PrinterUtils printerUtils = PrinterUtils.getInstance();
            
            // 检查打印机是否需要完全重启
            if (!isPrinterPoweredOn && printerUtils.isOpened()) {
                Log.w("PrintService", "检测到打印机状态不同步，正在重新启动打印机...");
                printerUtils.destroy();
                manager = null;
            }
            
            boolean initSuccess = printerUtils.init();
            if (!initSuccess) {
                throw new IllegalStateException("打印机串口初始化失败");
            }
            manager = PrinterUtils.getManager();
            // The flag is set before PrintInit and printConcentration. If either throws, the catch
            // below resets both fields, so a half-configured printer is never left marked as on.
            isPrinterPoweredOn = true;
            
            // 初始化打印机参数
            manager.PrintInit();
            // 设置打印浓度
            manager.printConcentration(0x25);
            
            Log.d("PrintService", "K60打印机初始化成功");
        } catch (Exception e) {
            Log.e("PrintService", "初始化K60打印服务失败: " + e.getMessage(), e);
            
            // 释放打印机资源
            try {
                // Resources are released even if init() itself failed, so a later attempt begins
                // from a closed port.
                PrinterUtils.getInstance().destroy();
            } catch (Exception ex) {
                Log.e("PrintService", "清理失败的打印机启动状态时出错: " + ex.getMessage(), ex);
            }
            
            manager = null;
            isPrinterPoweredOn = false;
        }
    }
    // 处理打印标签请求。在进入底层打印前，会先校验打印机状态。
    private void handlePrintLabel(MethodCall call, MethodChannel.Result result) {
        try {
            Log.d("PrintService", "handlePrintLabel called with arguments: " + call.arguments +
                    " at " + System.currentTimeMillis());
            // State is checked before the permission check, so a printer that is not ready fails
            // at once and no request is parked.
            checkPrinterBeforePrint();

            // 未授权时先保存本次打印请求，再请求存储权限。
            if (!hasStoragePermission()) {
                Log.w("PrintService", "K60缺少所有文件访问权限，暂停打印并引导授权");
                pendingPrintCall = call;
                pendingPrintResult = result;
                requestStoragePermission();
                // The result is not answered here; it stays in pendingPrintResult to be completed
                // later.
                return;
            }

            handlePrintLabelInternal(call, result);
        } catch (Exception e) {
            Log.e("PrintService", "handlePrintLabel异常: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "打印异常: " + e.getMessage(), null);
        }
    }

}
