/*
 * Tracks which red packet ids have been opened, as an in-memory list for lookups and as one
 * colon-joined string saved in SPUtils under "redOpenIds". refresh rebuilds the list from the
 * saved string, and appendId extends both copies. refresh should run before appendId so that
 * spuRedIds starts from the saved value; otherwise the first append writes a string holding only
 * the new id.
 */
package com.zy.openchat.core.manager;

import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class RedPacketManager {
    /**
     * Created lazily with double-checked locking; volatile keeps other threads from seeing a
     * half-built instance.
     */
    private static volatile RedPacketManager instance;
    private List<Long> openedRedIds=new ArrayList<>();
    private String spuRedIds=null;
    private RedPacketManager(){

    }
    public static RedPacketManager getRedPacketManager(){
        if(instance==null){
            synchronized (RedPacketManager.class){
                if(instance==null){
                    instance=new RedPacketManager();
                }
            }
        }
        return instance;
    }
    public void refresh(){
        openedRedIds.clear();
        spuRedIds= SPUtils.getInstance().getString("redOpenIds","");
        if(!TextUtils.isEmpty(spuRedIds)){
            // Saved "12:34" yields 12 and 34; a segment that fails to parse is logged and skipped,
            // so the other ids still load.
            String[] ids=spuRedIds.split(":");
            if(ids!=null&&ids.length>0){
                for (String id:ids){
                    try {
                        openedRedIds.add(Long.parseLong(id));
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }
                }
            }
        }
    }
    public boolean isOpendById(long id){
        if(openedRedIds.isEmpty()){
            return false;
        }
        return openedRedIds.contains(id);
    }
    public void appendId(long id){
        if(id<=0){
            return;
        }
        // Saved "12:34" plus id 56 gives "12:34:56"; with nothing held yet the string becomes just
        // "56".
        if(!TextUtils.isEmpty(spuRedIds)){
            spuRedIds=spuRedIds+":"+id;
        }else {
            spuRedIds=""+id;
        }
        SPUtils.getInstance().put("redOpenIds",spuRedIds);
        openedRedIds.add(id);
    }
    public void clean(){
        openedRedIds.clear();
        spuRedIds=null;
        SPUtils.getInstance().put("redOpenIds","");
    }
}
