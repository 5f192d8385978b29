package com.calvodex.servicedesk.servlet;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.PDFExport;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * POST of a signed-in user's page: parameter options (the exporter's JSON, the page content or a
 * URL of this server) comes back as a PDF attachment, or a 500 with the exporter's JSON.
 */
public class PDFExportServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        try {
            new PDFExport().HandlePdfCall(request, response);
        } finally {
            MDHThreadLocal.setHelpdeskId(null);
        }
    }
}
