/*
 * Creates one action object at init and reuses it for every request, so the action's methods may
 * run concurrently. Each request picks a public method by name with the (ActionMapping,
 * ActionForm, request, response) signature. It invokes that method reflectively with the shared
 * mapping and a fresh empty form and ignores its return value.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the action class of init-param action: its execute method, or with init-param parameter,
 * the method that this request parameter names (unspecified when the request has none).
 */
public class ActionServlet extends HttpServlet {

    private final ActionMapping mapping = new ActionMapping();
    private Object action;
    private String parameter;

    @Override
    public void init() throws ServletException {
        try {
            // The class needs an accessible no-argument constructor; any failure to load or
            // construct it stops the servlet from starting.
            action = Class.forName(getInitParameter("action")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        parameter = getInitParameter("parameter");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // For example, with parameter "mode", ?mode=save calls save, a request without mode calls
        // unspecified, and without the init-param every request calls execute.
        String name = parameter == null ? "execute" : request.getParameter(parameter);
        Method method;
        try {
            method = action.getClass().getMethod(name == null ? "unspecified" : name, ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            // A name that matches no method of that signature answers 404.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            method.invoke(action, mapping, new ActionForm(), request, response);
        } catch (InvocationTargetException e) {
            // Unwrapping puts the action's own exception, not the reflection wrapper, as the
            // cause.
            throw new ServletException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
    }
}
