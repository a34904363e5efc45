/*
 * Represents a user holding one of three roles, ranked by position in a shared static list with
 * guest lowest and administrator highest. setRole turns any unknown role into guest, so the stored
 * role always has a rank. hasSufficientRole compares the rank of the held role with the rank of
 * the required one.
 */
package com.hp.asd.spm.common.access;

import com.hp.asd.spm.mpmuintf.UserWithRole;

import java.util.Vector;

public class CSAUser implements UserWithRole  {

    private static Vector m_roles = null;

    static {
        m_roles = new Vector(3);
        m_roles.add(0, "guest");
        m_roles.add(1, "operator");
        m_roles.add(2, "administrator");
    }

    private String m_userId;

    private String m_role;


    public CSAUser() {
        m_userId = "guest";
        m_role = "guest";
    }

    public CSAUser(String userId, String role) {
       setUserId(userId);
       setRole(role);
    }

    public void setUserId(String userId) {
        m_userId = userId;
    }

    public void setRole(String role) {
        if (m_roles.contains(role)) {
            m_role = role;
        } else {
            m_role = "guest";
        }
    }

    public String getUserId() {
        return m_userId;
    }

    public String getRole() {
        return m_role;
    }


    /**
     * Example: an operator (rank 1) passes for guest (0) and operator (1) but fails for
     * administrator (2). An unknown required role gives -1 and fails for every user.
     */
    public boolean hasSufficientRole(String requiredRole) {
        int required = m_roles.indexOf(requiredRole);
        if (required < 0) return false;
        return (m_roles.indexOf(m_role) >= required);
    }


    public String toString() {
        return (new StringBuffer().append("[")
        .append(m_userId)
        .append(":")
        .append(m_role)
        .append("]")).toString();
    }



}
