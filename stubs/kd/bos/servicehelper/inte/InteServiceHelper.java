// Stand-in for the host platform's InteServiceHelper: the user's date pattern, from the
// "dateformat" of the stored bos_user record, "yyyy-MM-dd" unless set.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static FormatObject getUserFormat(Long userId) {
        DynamicObject user = DataStore.find("bos_user", userId);
        String pattern = user == null || user.getString("dateformat") == null ? "yyyy-MM-dd" : user.getString("dateformat");
        return new FormatObject(new DateFormatObject(pattern));
    }
}
