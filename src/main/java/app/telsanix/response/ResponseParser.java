/*
 * Turns SOAP-style XML response strings into model objects. Each public method pairs one handler
 * with the caller's list or holder, runs android.util.Xml.parse over the string, and returns an
 * int code. The code is -1 when the parser throws SAXException, -9 for any other exception, and
 * otherwise the code the handler recorded. Handlers write into the caller's objects while parsing,
 * so entries added before a failure stay there. Some handlers here hold a static ResponseParser
 * and call back into it to parse response text that itself holds XML.
 */
package app.telsanix.response;

import android.util.Xml;

import java.util.ArrayList;

import org.xml.sax.SAXException;

import app.ui.AccountEntry;
import app.ui.Approver;
import app.ui.AttachmentItem;
import app.ui.Balance;
import app.ui.DashboardItem;
import app.ui.InstanceOption;
import app.ui.InvoiceDetail;
import app.ui.InvoiceItem;
import app.ui.InvoiceStatus;
import app.ui.MenuItem2;
import app.ui.NoteItem;
import app.ui.PoDetail;
import app.ui.ReferenceEntry;
import app.ui.SelectOption;
import app.ui.StatusLogItem;

public class ResponseParser {
	/**
	 * A new handler is created for each call, so no parse state carries from one response to the
	 * next. One pass fills both output lists.
	 */
	public int parseDashboardViews(String input, ArrayList<SelectOption> views, ArrayList<MenuItem2> features) {
		DashboardViewsHandler viewsHandler = new DashboardViewsHandler(views, features);
		try { Xml.parse(input, viewsHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		// Each handler reports its code through its own getter, getResultCode, getStatus or
		// getResult, depending on the class.
		return viewsHandler.getResultCode();
	}

    public int parseInvoiceImage(String input, AttachmentItem holder) {
    	InvoiceImageHandler imageHandler = new InvoiceImageHandler(holder);
		try { Xml.parse(input, imageHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return imageHandler.getResultCode();
    }

    public int parseInstanceList(String input, ArrayList<InstanceOption> instances) {
    	InstanceListHandler instanceHandler = new InstanceListHandler(instances);
		try { Xml.parse(input, instanceHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return instanceHandler.getResultCode();
    }

    /**
     * This method prints the stack trace for non-SAX exceptions as well; parsePoDetails and
     * parsePoData do the same, while the other methods return -9 silently.
     */
    public int parseAcctEntries(String input, ArrayList<AccountEntry> entries) {
    	InvoiceAcctEntryHandler entryHandler = new InvoiceAcctEntryHandler(entries);
		try { Xml.parse(input, entryHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { e.printStackTrace(); return -9;}
		
		return entryHandler.getResultCode();
    }

    public int parseInvoiceHistory(String input, ArrayList<Balance> balances) {
    	InvoiceHistoryHandler historyHandler = new InvoiceHistoryHandler(balances);
		try { Xml.parse(input, historyHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return historyHandler.getResultCode();
    }

    public int parseDashboard(String input, ArrayList<InvoiceStatus> statuses) {
    	DashboardDataHandler dashboardHandler = new DashboardDataHandler(statuses);
		try { Xml.parse(input, dashboardHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return dashboardHandler.getResultCode();
    }

    public int parseInvoices(String input, ArrayList<InvoiceItem> items) {
    	InvoiceListHandler invoiceListHandler = new InvoiceListHandler(items);
    	try { Xml.parse(input, invoiceListHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return invoiceListHandler.getResultCode();    }

    public int parseFeatures(String input, ArrayList<MenuItem2> items) {
		MenuHandler menuHandler = new MenuHandler(items);
		try { Xml.parse(input, menuHandler); }
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}

		return menuHandler.getResultCode();
    }

    public int parseNextApprovers(String input, ArrayList<Approver> approvers) {
    	ApproverHandler approverHandler = new ApproverHandler(approvers);
		try { Xml.parse(input, approverHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return approverHandler.getResultCode();
    }

    public int parseNotes(String input, ArrayList<NoteItem> notes) {
    	NotesHandler notesHandler = new NotesHandler(notes);
		try { Xml.parse(input, notesHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return notesHandler.getResultCode();
    }

    public int parsePoDetails(String input, ArrayList<PoDetail> lineItems) {
    	PoDetailsHandler listHandler = new PoDetailsHandler(lineItems);
		try { Xml.parse(input, listHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { e.printStackTrace(); return -9;}
		
		return listHandler.getStatus();
    }

    public int parsePoDashboard(String input, ArrayList<InvoiceStatus> items) {
    	PoDashboardHandler dashHandler = new PoDashboardHandler(items);
		try { Xml.parse(input, dashHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return dashHandler.getStatus();
    }

    public int parsePoHistory(String input, ArrayList<StatusLogItem> items) {
    	PoHistoryHandler historyHandler = new PoHistoryHandler(items);
		try { Xml.parse(input, historyHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return historyHandler.getStatus();
    }

    public int parsePoList(String input, ArrayList<DashboardItem> items) {
    	PoListHandler listHandler = new PoListHandler(items);
		try { Xml.parse(input, listHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return listHandler.getStatus();
    }

    /**
     * getCount is passed straight to the handler; this method does nothing else with it.
     */
    public int parsePoReceiveList(String input, ArrayList<InvoiceDetail> items, int getCount) {
    	PoReceiveListHandler poReceiveListHandler = new PoReceiveListHandler(items, getCount);
		try { Xml.parse(input, poReceiveListHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return poReceiveListHandler.getStatus();
    }

    /**
     * There is no output object: the only result is the code, 0 when the return element holds
     * exactly Y and -2 otherwise.
     */
    public int parsePoReceiveSave(String input) {
    	SavePoReceiveHandler savePoreceiveHandler = new SavePoReceiveHandler();
		try { Xml.parse(input, savePoreceiveHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return savePoreceiveHandler.getResult();
    }

    /**
     * The handler appends the fault message, "Server error." or the return text to output, so
     * anything already in the buffer stays in front of it.
     */
    public int parseChangePassword(String input, StringBuffer output) {

    	SaveChangePasswordHandler passwordHandler = new SaveChangePasswordHandler(output);
		try { Xml.parse(input, passwordHandler); }
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return passwordHandler.getResult();
    }

    /**
     * Callers use this, and so does ReferenceListHandler for the text inside
     * GetReferenceListReturn. One response can therefore pass through here twice, each time with a
     * new handler on the same list.
     */
    public int parseReferenceList(String input, ArrayList<ReferenceEntry> references) {
    	ReferenceListHandler referenceListHandler = new ReferenceListHandler(references);
		try { Xml.parse(input, referenceListHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return referenceListHandler.getResult();
    }

    /**
     * PoDataHandler calls this with the GetPODataReturn text, and the inner pass writes its fields
     * into the same DashboardItem the outer pass was given.
     */
    public int parsePoData(String input, DashboardItem dashboardItem) {
    	PoDataHandler poDataHandler = new PoDataHandler(dashboardItem);
		try { Xml.parse(input, poDataHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { e.printStackTrace(); return -9;}
		
		return poDataHandler.getResult();
    }

    /**
     * tagname names the element whose text is parsed again. NamedValueHandler calls back here with
     * the same tag for the inner document.
     */
    public int parseStatus(String input, ArrayList<InvoiceStatus> values, String tagname) {
    	NamedValueHandler valueHandler = new NamedValueHandler(values, tagname);
		try { Xml.parse(input, valueHandler); } 
		catch (SAXException e) { e.printStackTrace(); return -1; }
		catch (Exception e) { return -9;}
		
		return valueHandler.getResult();
    }
    
	/**
	 * Adds exactly one string to message on every path, including both failure paths, so the list
	 * grows by one per call. That string is the fault text, or empty when no faultstring ended
	 * before the parse stopped.
	 */
	public int parseSaveResult(String input, String tagName, ArrayList<String> message) {
		TaggedStatusHandler valueHandler = new TaggedStatusHandler(tagName);
		try { Xml.parse(input, valueHandler); message.add(valueHandler.getMessage()); } 
		catch (SAXException e) {
			e.printStackTrace(); message.add(valueHandler.getMessage()); return -1; 
		}
		catch (Exception e) { message.add(valueHandler.getMessage()); return -9;}
		
		// Returned only after the message has been added. The code is the handler's 0, -2, -10 or
		// -12, or 0 if none of its elements appeared.
		return valueHandler.getStatus();
    }
}
