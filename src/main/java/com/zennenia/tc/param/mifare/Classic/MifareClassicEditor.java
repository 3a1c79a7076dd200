/*
 * Assembles the MIFARE Classic settings editor from seven controls, wires their modification
 * listeners and decides which controls are visible. The use toggle hides everything else, and only
 * the MEMORY data mode shows the secure-id control and the two emission controls. cfgToEditor and
 * editorToCfg move the enable flag, data mode and reverse flag through MifareDbParams under "C"
 * and delegate the rest to the controls. validateEditor also rejects a secure-id block that falls
 * inside the SOAA range. The Wiegand mode it provides is forwarded from the provider given to the
 * constructor.
 */
package com.zennenia.tc.param.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditor;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.param.mifare.MifareEditorDataModeControl;
import com.zennenia.tc.param.mifare.MifareWiegandModeProvider;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.WiegandMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for MIFARE Classic technology.
 */
public class MifareClassicEditor extends MifareEditor implements MifareWiegandModeProvider
{
	private final MifareWiegandModeProvider wiegandModeProvider;

	/**
	 * These fields are assigned only in getControls, so every method here except
	 * getMifareWiegandMode needs getControls to have run first.
	 */
	private MifareEditorDataModeControl dataModeControl;
	private MifareClassicSecureIdControl secureIdControl;
	private MifareClassicProxEmissionControl proxEmissionControl;
	private MifareClassicParsecEmissionControl parsecEmissionControl;
	private MifareClassicSoaaControl soaaControl;
	private MifareClassicCleanupControl cleanupControl;
	private MifareClassicUseControl useControl;
	
	public MifareClassicEditor(MifareWiegandModeProvider wiegandModeProvider)
	{
		this.wiegandModeProvider = wiegandModeProvider;
	}

	@Override
	protected List<MifareEditorControl> getControls()
	{
		List<MifareEditorControl> controls = new ArrayList<>();
		
		useControl = new MifareClassicUseControl();
		useControl.setModificationListener(() -> {
			setComponentsVisibility();
			fireModification();
		});
		
		dataModeControl = new MifareEditorDataModeControl();
		// This listener uses secureIdControl and the emission controls, which are assigned further
		// down, so it must not fire before they exist.
		dataModeControl.setModificationListener(() -> {
			boolean b = dataModeControl.getDataMode() == PcscDataMode.MEMORY;
			secureIdControl.setVisible(b);
			proxEmissionControl.setVisible(b);
			parsecEmissionControl.setVisible(b);
			fireModification();
		});
		
		// The editor passes itself as the Wiegand mode provider, and it forwards each request to
		// the provider given to its constructor.
		secureIdControl = new MifareClassicSecureIdControl(this);
		secureIdControl.setModificationListener(() -> fireModification());
		
		proxEmissionControl = new MifareClassicProxEmissionControl();
		parsecEmissionControl = new MifareClassicParsecEmissionControl();
		
		soaaControl = new MifareClassicSoaaControl();
		soaaControl.setModificationListener(() -> fireModification());
		
		cleanupControl = new MifareClassicCleanupControl();
		cleanupControl.setModificationListener(() -> fireModification());
		
		controls.add(useControl);
		controls.add(dataModeControl);
		controls.add(secureIdControl);
		controls.add(proxEmissionControl);
		controls.add(parsecEmissionControl);
		controls.add(soaaControl);
		controls.add(cleanupControl);

		return controls;
	}
	
	public void setEmissionRequestListener(MifareClassicEmissionRequestListener listener)
	{
		proxEmissionControl.setEmissionRequestListener(listener);
		parsecEmissionControl.setEmissionRequestListener(listener);
	}
	
	/**
	 * Routes by request type: the three prox types go to the prox control, the parsec master-card
	 * type goes to the parsec control, and any other type is ignored.
	 */
	public void performProxEmissionAccordingToRequest(MifareClassicEmissionRequest request)
	{
		String type = request.getType();
		if("prox_initialization_card_emission_request".equals(type) ||
			"prox_programming_card_emission_request".equals(type) ||
			"prox_card_clear_request".equals(type))
			proxEmissionControl.performEmissionAccordingToRequest(request);
		else if("parsec_master_card_emission_request".equals(type))
			parsecEmissionControl.performEmissionAccordingToRequest(request);
	}

	@Override
	public boolean validateEditor()
	{
		PcscDataMode mode = dataModeControl.getDataMode();
		
		// The secure-id settings are checked only in MEMORY mode, matching editorToCfg, which
		// saves them only in that mode.
		if(mode == PcscDataMode.MEMORY && !secureIdControl.validateControl()) return false;
		
		if(!soaaControl.validateControl()) return false;
		if(mode == PcscDataMode.MEMORY && soaaControl.isSoaaEnabled())
		{
			int secureIdBlock = secureIdControl.getSecureIdBlock();
			int soaaStartBlock = soaaControl.getSoaaStartBlock();
			int soaaEndBlock = soaaControl.getSoaaEndBlock();
			// Both ends of the range are inclusive. With SOAA blocks 4 to 10, a secure-id block of
			// 4 or 10 is rejected and a block of 11 passes.
			if(secureIdBlock >= soaaStartBlock && secureIdBlock <= soaaEndBlock)
			{
				Common.info(this, Common.getStr("MifareEditTab.Classic.SphinxAndSoaaBlockConflict"));
				return false;
			}
		}
		
		if(!cleanupControl.validateControl()) return false;
		
		return true;
	}
	
	@Override
	public void cfgToEditor()
	{
		// ENABLED defaults to 1, so a missing value means enabled. An unknown or missing DATA_MODE
		// makes fromName return null, and the mode then falls back to UID.
		useControl.setState(MifareDbParams.getInt("C", "ENABLED", 1) > 0);
		PcscDataMode mode = PcscDataMode.fromName(MifareDbParams.getString("C", "DATA_MODE"));
		if(mode == null) mode = PcscDataMode.UID;
		dataModeControl.setDataMode(mode);
		// REVERSE counts only when it is exactly 1, whereas ENABLED counts for any positive value.
		boolean isReverse = MifareDbParams.getInt("C", "REVERSE") == 1;
		dataModeControl.setReverse(isReverse);
		
		secureIdControl.cfgToControl();
		soaaControl.cfgToControl();
		cleanupControl.cfgToControl();
		
		// Visibility is rebuilt from the loaded values here instead of being left to the controls'
		// listeners.
		setComponentsVisibility();
	}

	@Override
	public void editorToCfg()
	{
		MifareDbParams.setInt("C", "ENABLED", useControl.isUse() ? 1 : 0);
		PcscDataMode mode = dataModeControl.getDataMode();
		MifareDbParams.setString("C", "DATA_MODE", mode.name());
		MifareDbParams.setInt("C", "REVERSE", dataModeControl.isReverse() ? 1 : 0);
		
		// In any other mode, the secure-id values already stored are left unchanged.
		if(mode == PcscDataMode.MEMORY) secureIdControl.controlToCfg();
		soaaControl.controlToCfg();
		cleanupControl.controlToCfg();
	}

	@Override
	public WiegandMode getMifareWiegandMode()
	{
		return wiegandModeProvider.getMifareWiegandMode();
	}
	
	/**
	 * The use flag overrides everything. With use on, only the three memory-only controls depend
	 * on the data mode, while the data mode, SOAA and cleanup controls stay visible.
	 */
	private void setComponentsVisibility()
	{
		boolean isUse = useControl.isUse();
		
		dataModeControl.setVisible(isUse);
		if(isUse)
		{
			boolean b = dataModeControl.getDataMode() == PcscDataMode.MEMORY;
			secureIdControl.setVisible(b);
			proxEmissionControl.setVisible(b);
			parsecEmissionControl.setVisible(b);
		}
		else
		{
			secureIdControl.setVisible(false);
			proxEmissionControl.setVisible(false);
			parsecEmissionControl.setVisible(false);
		}
		soaaControl.setVisible(isUse);
		cleanupControl.setVisible(isUse);
	}
}
