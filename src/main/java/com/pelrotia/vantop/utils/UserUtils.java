/*
 * Static user helpers with two overloads. One takes an employee name, employee id and customer id.
 * The other takes a username, user type, bind id and a View.
 */
package com.pelrotia.vantop.utils;

import android.content.Context;
import android.view.View;

public class UserUtils {

    public static void enterUserInfo(Context context, final String employeeName,
                                     final String employeeId, final String customerId) {
    	
    }

    public static void enterUserInfo(final Context context, final String username,
                                     final String usertype, final String bindid, View view) {
 
       
    }
}
