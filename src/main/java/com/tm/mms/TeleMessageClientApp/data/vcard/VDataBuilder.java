package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what VCardParser reads: one VNode per vCard, in the order they appear.
 */
public class VDataBuilder {
	public List<VNode> vNodeList = new ArrayList<VNode>();

	private VNode mCurrentNode;

	void startRecord() {
		mCurrentNode = new VNode();
	}

	void addProperty(PropertyNode property) {
		mCurrentNode.propList.add(property);
	}

	void endRecord() {
		vNodeList.add(mCurrentNode);
		mCurrentNode = null;
	}
}
