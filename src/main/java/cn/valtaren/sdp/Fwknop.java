/*
 * Handles device registration, activation and port knocking against the one server ip and port
 * each instance holds. Every call reads the device ID through Tools and RSA keys through
 * RSAKeyManagerUtils. It passes them, with the fixed SPA keys, to the native core from
 * SDPCoreHelper. Activation and knocking then judge the outcome by opening a plain TCP connection
 * to ip:port. The knock attempt counter lives on the instance, so one object gets three knock
 * attempts in total.
 */
package cn.valtaren.sdp;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Fwknop {

    public final static int Fwknop_type = 2;

    private String ip ;
    private int port;
    /**
     * Only ever increases and is never lowered, so once it reaches MAX_COUNT later knock calls
     * just log failure.
     */
    private int count = 0;
    /**
     * Passed to the core divided by 1000 with integer truncation, e.g. 2500 becomes 2.
     */
    private int dateTimeDelta;
    private final static int MAX_COUNT = 3;
    private final static String KEY = "SPA_KEY_PLACEHOLDER";
    private final static String HMAC_KEY = "SPA_HMAC_KEY_PLACEHOLDER";
    private Context context;
    private String username;

    private Application application;


    public Fwknop(Application application,String username,String ip,int port,int dateTimeDelta){
        this.ip = ip;
        this.port = port;
        this.dateTimeDelta = dateTimeDelta;
        this.context = application.getApplicationContext();
        this.username = username;
        this.application = application;
    }

    /**
     * Each attempt asks the core to send the knock, then probes ip:port; a non-zero core result or
     * a failed probe recurses, so at most MAX_COUNT attempts run.
     */
    public void knock(){
        if(count<MAX_COUNT){
            count++;
            String deviceId = Tools.getDevicesID(context);
            int ret = SDPCoreHelper.getSdpCore().fwknopDynamic(RSAKeyManagerUtils.getClientPrivateKey(), username, deviceId, ip, KEY, HMAC_KEY, dateTimeDelta / 1000, "tcp/" + port);
            if (ret == 0) {
                java.net.Socket socket =null;
                try {
                    socket =new java.net.Socket();
                    // An unreachable or filtered port throws after 800 ms; the catch logs it and
                    // control falls through to the retry below.
                    socket.connect(new java.net.InetSocketAddress(ip, port), 800);
                    if(socket.isConnected()){
                        SDPLog.s("port knock success->"+ ip + "：" + port);
                        return;
                    }
                }catch (IOException e){
                    SDPLog.s("port knock failed->"+ ip + "：" + port+"->"+e);

                }finally {
                    if(socket!=null){
                       try {
                           socket.close();
                       } catch (IOException e){
                           SDPLog.s("port knock, close socket failed->"+ ip + "：" + port+"->"+e);
                       }
                    }
                }
            }
            // Reached on a non-zero core result or a failed probe; the finally block has already
            // closed any socket.
            knock();
        }else{
            SDPLog.s("端口敲门失败->" + ip + "：" + port);
        }
    }


    /**
     * 发送验证码
     * @param mobile 手机号
     * @param licenseNo 设备注册码
     * @return
     */
    public int sendSms(String mobile,String licenseNo){

        // An empty or null mobile returns -1 without calling the core; otherwise regist's result
        // passes through unchanged.
        int result = -1;
        if(TextUtils.isEmpty(mobile)){
            return result;
        }
        String deviceId = Tools.getDevicesID(context);
        result = SDPCoreHelper.getSdpCore().regist(RSAKeyManagerUtils.getServerPublicKey(application), mobile, deviceId, licenseNo, ip);

        return result;
    }

    /**
     * 设备激活
     * @param account 手机号或账号
     * @param msm 短信验证码
     * @return 激活后端口可连通返回0，否则返回-1
     */
    public int deviceActive(String account,String msm){
        int result = -1;
        if(TextUtils.isEmpty(account)){
            return result;
        }

        String deviceId = Tools.getDevicesID(context);
        //客户端公钥
        String clientPublicKey = RSAKeyManagerUtils.getClientPublicKey();
        // No public key means no key pair yet, so one is generated before reading the key again.
        if(TextUtils.isEmpty(clientPublicKey)){
            RSAKeyManagerUtils.generaRSAKey();
            clientPublicKey = RSAKeyManagerUtils.getClientPublicKey();
        }
        // A non-zero core result skips the probe loop and returns -1; unlike knock there is no
        // retry counter.
        int ret = SDPCoreHelper.getSdpCore().active(RSAKeyManagerUtils.getServerPublicKey(application), clientPublicKey, account, deviceId, ip, KEY, HMAC_KEY, dateTimeDelta / 1000, "tcp/" + port, msm);

        if(ret == 0){
            //尝试连接端口，每次间隔2s，最多9次
            Socket socket = null;
            // Each failed probe costs up to 800 ms of connect timeout plus the 2 s pause, so nine
            // of them bound the wait to about 25 seconds.
            for(int i=0;i<9;i++){
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(ip, port), 800);
                    if(socket.isConnected()){
                        socket.close();
                        return 0;
                    }else{
                        try {
                            Thread.sleep(2000);
                            socket.close();
                        } catch (InterruptedException e) { }catch (Exception e){ }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(2000);
                        socket.close();

                    } catch (InterruptedException exe) { }catch (Exception ex){ }
                }finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prepares the same key material as deviceActive but returns the core's SPA payload instead of
     * sending it; an empty account yields "".
     */
    public String getInitSpaData(String account,String msm){

        String spaData = "";
        if(TextUtils.isEmpty(account)){
            return spaData;
        }

        String deviceId = Tools.getDevicesID(context);
        String clientPublicKey = RSAKeyManagerUtils.getClientPublicKey();
        if(TextUtils.isEmpty(clientPublicKey)){
            RSAKeyManagerUtils.generaRSAKey();
            clientPublicKey = RSAKeyManagerUtils.getClientPublicKey();
        }
        spaData = SDPCoreHelper.getSdpCore().getInitSpaData(RSAKeyManagerUtils.getServerPublicKey(application),
                clientPublicKey, account, deviceId, KEY, HMAC_KEY, msm);
        return spaData;
    }


    /**
     * Needs no instance state, so it is static and delegates directly.
     */
    public static void saveClientRsaKey(Context ctx, String registerServer, String userName){
        RSAKeyManagerUtils.saveClientKey(ctx,registerServer,userName);
    }
}
