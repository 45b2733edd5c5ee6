package au.com.daldarex.solar;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Final subclass of InverterProtocol that overrides connect, disconnect, handleCommand, the three
 * fetch methods and writeByte. It relies on the inherited device field and on helpers it does not
 * define here, such as writeLong, writeShort, writeChars, readShort and readLong.
 */
final class InverterSession extends InverterProtocol
{
	/**
	 * Platform line separator; receive() uses it to start the dump of each accepted response.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	/**
	 * Six 0xFF bytes. Requests for every inverter use it as their destination, and matchesSender
	 * treats it as "accept a reply from any sender".
	 */
	private static final byte[] broadcastAddress = new byte[]{-1,-1,-1,-1,-1,-1};
	// Timed reads share idle threads: an executor per read left a thread behind each time.
	private static final java.util.concurrent.ExecutorService reader = Executors.newCachedThreadPool();

	/**
	 * Request counter, incremented before every command built with writeCommandHeader, which
	 * writes it with bit 15 set. Replies echo it at offset 27, and callers clear bit 15 before
	 * comparing, so each reply can be paired with the latest request. Because the increment sits
	 * inside the isPlainPair loops, a rejected frame is rebuilt with a new id and therefore a new
	 * checksum.
	 */
	private short packetId = 1;
	/**
	 * Address of the device the connection talks to first. connect() takes it from the connection.
	 * In multi-inverter mode it is replaced by bytes 18 to 23 of the type-10 reply when byte 24 of
	 * that reply is 2.
	 */
	private byte[] rootAddress;
	/**
	 * This side's serial number as reported by the connection. writeCommandHeader places it in
	 * every command as the source serial.
	 */
	private int serialNumber;
	/**
	 * This side's six-byte address. It stays all zeros until discoverDevices copies it from bytes
	 * 25 to 30 of the type-10 reply. beginPacket writes it as the sender of every frame, so frames
	 * built before then carry zeros.
	 */
	private byte[] ownAddress = new byte[]{0,0,0,0,0,0};
	/**
	 * Receiver address that receive() requires on incoming frames. beginPacket points it at the
	 * ownAddress array, so it always follows the address used for the latest request.
	 */
	private byte[] localAddress = new byte[]{0,0,0,0,0,0};
	/**
	 * Running checksum. beginPacket resets it to 0xFFFF, writeByte advances it with each unescaped
	 * byte, and writeTrailer inverts and appends it. verifyChecksum also overwrites it with the
	 * value computed for a received frame, so no reply may be checked between beginPacket and
	 * writeTrailer.
	 */
	private short crc;
	/**
	 * Raw bytes of the most recent frame read by receive(), header included and still escaped.
	 * findInverter is handed it with offset 4, where the outer header holds the sender's address.
	 */
	private byte[] lastResponse;
	/**
	 * Result of Localization.lookup for the configured language; it is set once in connect().
	 */
	private String loginKey;

	/**
	 * Named register codes with an optional dotted label. handleCommand masks each record word
	 * with 0xFFFF00 before looking it up here, so an entry can only match when its code has a zero
	 * low byte and fits in 24 bits. The low byte of the word is the element index and the top byte
	 * is a type marker. Example: DcMsWatt_1 is 2432512 = 0x251E00, so the word 0x00251E01 maps to
	 * it with index 1.
	 */
	enum Register {
		DcMsWatt_1("", 2432512L),
		DcMsVol_1("", 4529920L),
		DcMsAmp_1("", 4530432L),
		GridMsAphsA_1("", 4608000L),
		GridMsAphsB_1("", 4608256L),
		GridMsAphsC_1("", 4608512L),
		MeteringTotWhOut("Metering.TotWhOut", 2490624L),
		MeteringTotWhIn("", 4595456L),
		OperationEvtCntUsr("Operation.EvtCntUsr", 6392832L),
		OperationGriSwCnt("Operation.GriSwCnt", 6713088L),
		MeteringTotOpTms("", 4599296L),
		MeteringTotFeedTms("Metering.TotFeedTms", 4599552L),
		OperationEvtCntIstl("Operation.EvtCntIstl", 6393088L),
		OperationEvtEvtNoShrt("", 4292352L),
		OperationRmgTms("Operation.RmgTms", 4285952L),
		GridMsTotW("", 2506496L),
		GridMsWphsA("", 4603904L),
		GridMsWphsB("", 4604160L),
		GridMsWphsC("", 4604416L),
		GridMsPhVphsA("", 4605952L),
		GridMsPhVphsB("", 4606208L),
		GridMsPhVphsC("", 4606464L),
		GridMsTotA("", 6704896L),
		GridMsAphsA("", 4608768L),
		GridMsAphsB("", 4609024L),
		GridMsAphsC("", 4609280L),
		GridMsHz("", 4609792L),
		GridMsTotVAr("", 6708992L),
		GridMsVArphsA("", 6709248L),
		GridMsVArphsB("", 6709504L),
		GridMsVArphsC("", 6709760L),
		GridMsTotVA("", 6711040L),
		GridMsVAphsA("", 6711296L),
		GridMsVAphsB("", 6711552L),
		GridMsVAphsC("", 6711808L),

		IsolationFltANom("", 4557312L),

		IsolationLeakRisNom("Isolation.LeakRisNom", 4557568L),

		GridMsVolNom("", 4618752L),
		GridMsPhVNomphsA("", 4619008L),
		GridMsPhVNomphsB("", 4619264L),
		GridMsPhVNomphsC("", 4619520L),
		GridMsHzNom("", 4623104L),
		GridMsTotWNom("", 2520320L),

		GridMsTotVArNom("", 6720512L),
		GridMsTotANom("", 4620800L),
		GridMsANomphsA("", 4621056L),
		GridMsANomphsB("", 4621312L),
		GridMsANomphsC("", 4621568L),

		CoolsysTmpNom("Coolsys.TmpNom", 2324224L),

		EnvTmpValMax("Env.TmpValMax", 7282432L),
		EnvTmpVal("Env.TmpVal", 3087872L),
		EnvTotInsol("Env.TotInsol", 3099392L),

		EnvDifInsol("Env.DifInsol", 5197056L),
		EnvDirInsol("Env.DirInsol", 5196800L),
		EnvExInsol("Env.ExInsol", 5197312L),

		EnvHorWSpd("", 3111424L),

		EnvHmdt("", 5214208L),
		EnvPres("Env.Pres", 5214464L),

		IsolationFltA("Isolation.FltA", 2444800L),
		IsolationLeakRis("Isolation.LeakRis", 2445056L),

		NameplateSerNum("Nameplate.SerNum", 10624512L),

		OperationHealthSttOk("Operation.HealthStt.Ok", 4267520L),
		OperationHealthSttWrn("Operation.HealthStt.Wrn", 4267776L),
		OperationHealthSttAlm("Operation.HealthStt.Alm", 4268032L),

		CoolsysAux1TmpVal("Coolsys.Aux1.TmpVal", 4404736L),
		CoolsysAux1TmpValMax("Coolsys.Aux1.TmpValMax", 4404992L),
		CoolsysAux2TmpVal("Coolsys.Aux2.TmpVal", 4405248L),
		CoolsysAux2TmpValMax("Coolsys.Aux2.TmpValMax", 4405504L),

		MdulTmpVal("Mdul.TmpVal", 3088384L),
		MdulTmpValMax("Mdul.TmpValMax", 7282944L),
		OperationEvtEvtNo("", 4292608L),
		OperationHealth("Operation.Health", 2181120L),
		OperationEvtPrio("Operation.Evt.Prio", 4278784L),
		OperationEvtMsg("Operation.Evt.Msg", 4278528L),
		OperationEvtDsc("Operation.Evt.Dsc", 4279040L),
		OperationGriSwStt("", 4285440L),
		OperationDrtStt("Operation.DrtStt", 4285696L),
		OperationCtrlType("Operation.CtrlType", 8602624L),
		OperationAckn("Operation.Ackn", 8594176L),
		InverterWLim("Inverter.WLim", 8595968L),
		CardStt("", 9182720L),
		OperationOpMod("Operation.OpMod", 8592896L),
		CoolsysFanTst("", 8603648L),
		InverterStopTms("Inverter.StopTms", 8598272L),
		GridGuardCntry("GridGuard.Cntry", 6757888L),
		NameplateLocation("Nameplate.Location", 8527360L),
		NameplateMainModel("Nameplate.MainModel", 8527616L),
		NameplateModel("Nameplate.Model", 8527872L),
		NameplateVendor("Nameplate.Vendor", 8530688L),

		MeteringTotOpTmhSet("", 10889728L),
		MeteringTotFeedTmhSet("Metering.TotFeedTmhSet", 10889984L),

		CoolsysFanCab1TotTmhSet("", 8606464L),
		CoolsysFanCab2TotTmhSet("", 8606720L),
		CoolsysFanHsTotTmhSet("", 8606976L),
		CoolsysFanTrf1TotTmhSet("", 8607232L),

		OperationValRsIstl("Operation.ValRsIstl", 8604928L),
		OperationLodFnc("Operation.LodFnc", 8614656L),
		CardFunc("Card.Func", 9183232L),
		CoolsysAux2TmpLim("Coolsys.Aux2.TmpLim", 8608256L),
		InverterWMax("Inverter.WMax", 8596224L),
		InverterWMod("Inverter.WMod", 8595456L),
		InverterOutPhs("Inverter.OutPhs", 8789504L),
		InverterOffGriHzdStr("Inverter.OffGri.HzdStr", 8798208L),
		InverterOffGriHzdLim("", 8798464L),
		GridGuardCntryAMaxOfs("GridGuard.Cntry.AMaxOfs", 8885248L),
		GridGuardCntryAMaxOfsTmms("GridGuard.Cntry.AMaxOfsTmms", 8885504L),
		GridGuardCntryGriFltTms("GridGuard.Cntry.GriFltTms", 8860928L),
		GridGuardCntryGriFltReConTms("", 8861184L),
		GridGuardCntryGriFltMonTms("", 8861440L),
		GridGuardCntryGriStrTms("GridGuard.Cntry.GriStrTms", 8861696L),
		GridGuardCntryAidAngFact("GridGuard.Cntry.Aid.AngFact", 8885760L),
		GridGuardCntryFrqCtlMax("GridGuard.Cntry.FrqCtl.Max", 8880128L),
		GridGuardCntryFrqCtlMaxTmms("GridGuard.Cntry.FrqCtl.MaxTmms", 8880384L),
		GridGuardCntryFrqCtlhhLim("GridGuard.Cntry.FrqCtl.hhLim", 8880640L),
		GridGuardCntryFrqCtlhhLimTmms("", 8880896L),
		GridGuardCntryFrqCtlhLim("", 8881152L),
		GridGuardCntryFrqCtlhLimTmms("", 8881408L),
		GridGuardCntryFrqCtllLim("", 8881664L),
		GridGuardCntryFrqCtllLimTmms("", 8881920L),
		GridGuardCntryFrqCtlllLim("", 8882176L),
		GridGuardCntryFrqCtlllLimTmms("", 8882432L),
		GridGuardCntryFrqCtlMin("GridGuard.Cntry.FrqCtl.Min", 8882688L),
		GridGuardCntryFrqCtlMinTmms("GridGuard.Cntry.FrqCtl.MinTmms", 8882944L),
		GridGuardCntryVolCtlMax("GridGuard.Cntry.VolCtl.Max", 8867328L),
		GridGuardCntryVolCtlMaxTmms("GridGuard.Cntry.VolCtl.MaxTmms", 8867584L),
		GridGuardCntryVolCtlhhLim("GridGuard.Cntry.VolCtl.hhLim", 8867840L),
		GridGuardCntryVolCtlhhLimTmms("", 8868096L),
		GridGuardCntryVolCtlhLim("", 8868352L),
		GridGuardCntryVolCtlhLimTmms("", 8868608L),
		GridGuardCntryVolCtllLim("", 8868864L),
		GridGuardCntryVolCtllLimTmms("", 8869120L),
		GridGuardCntryVolCtlllLim("", 8869376L),
		GridGuardCntryVolCtlllLimTmms("", 8869632L),
		GridGuardCntryVolCtlMin("GridGuard.Cntry.VolCtl.Min", 8869888L),
		GridGuardCntryVolCtlMinTmms("GridGuard.Cntry.VolCtl.MinTmms", 8870144L),
		GridGuardCntryVolCtlRpro("GridGuard.Cntry.VolCtl.Rpro", 8877568L),
		BtBtPwr("", 9058560L),
		GridGuardCntrySet("GridGuard.CntrySet", 8855296L),
		GridGuardCntryPEOpnMon("GridGuard.Cntry.PEOpnMon", 8858368L),
		GridGuardCntryLeakRisMin("GridGuard.Cntry.LeakRisMin", 8858112L),

		DcMsVol("", 6627072L),
		DcMsAmp("", 6627584L),
		DcMsWatt("", 4529664L),
		DcMsAmpNom("", 4548608L),
		DcMsVolNom("", 4548352L),
		DcMsWattNom("", 2450944L),
		DcCfgVolLim("", 8729856L),
		GridGuardCntryVRtg("GridGuard.Cntry.VRtg", 8867072L),
		NameplateComRev("Nameplate.ComRev", 8532736L),

		MeteringTotkWhOutSet("Metering.TotkWhOutSet", 10892544L),
		MeteringTotkWhInSet("Metering.TotkWhInSet", 10892800L),
		EnvTmpValMaxSet("Env.TmpValMaxSet", 9379328L),
		CoolsysAux1TmpValMaxSet("Coolsys.Aux1.TmpValMaxSet", 8608000L),
		CoolsysAux2TmpValMaxSet("Coolsys.Aux2.TmpValMaxSet", 8608512L),
		MeteringDyWhOut("Metering.DyWhOut", 2499072L),
		OperationGriSwCntSet("Operation.GriSwCntSet", 8791040L),
		InverterWMaxTm("Inverter.WMaxTm", 8595712L),
		MdulTmpValMaxSet("Mdul.TmpValMaxSet", 9379584L),
		OperationValRsUsr("Operation.ValRsUsr", 8605440L),
		AcsPwdUsr("", 8658432L),
		AcsPwdIstl("", 8658688L),
		ItfItf1Hw("", 8618240L),
		ItfItf2Hw("", 8618496L),
		ItfItf3Hw("", 8618752L),
		EthDhcpDnsSrvIp("", 11219456L),
		EthDhcpGwIp("", 11219712L),
		EthDhcpIp("", 11219968L),
		EthDhcpNam("", 9126912L),
		EthDhcpSnetMsk("", 11220224L),
		EthNatWanIp("", 11222272L),
		MdmIspIp("", 9135616L),
		CntrySettingsDtFmt("CntrySettings.DtFmt", 8615680L),
		CntrySettingsLang("CntrySettings.Lang", 8615936L),
		CntrySettingsLenUnt("CntrySettings.LenUnt", 8616192L),
		CntrySettingsNumFmt("CntrySettings.NumFmt", 8616448L),
		CntrySettingsTmpUnt("CntrySettings.TmpUnt", 8616704L),
		CntrySettingsTmFmt("CntrySettings.TmFmt", 8616960L),
		DtTmDlSvIsOn("", 8620800L),
		DtTmTmSynIsOn("", 8613376L),
		DtTmTmZn("", 8621312L),
		UpdAutoUpdIsOn("", 8623360L),
		UpdAutoUpdTm("", 8623616L),
		DevUpdIsOn("", 9051648L),
		EthDhcpIsOn("", 11214336L),
		EthDnsSrvIp("", 11214592L),
		EthGwIp("", 11214848L),
		EthIp("", 11215104L),
		EthSnetMsk("", 11215360L),
		EthNatPort("", 11222016L),
		EthProxyIsOn("", 9117184L),
		EthProxyLogin("Eth.Proxy.Login", 9117952L),
		EthProxyPort("Eth.Proxy.Port", 9117440L),
		EthProxyPwd("", 9118208L),
		EthProxySrv("", 9117696L),
		WebSvcPort("WebSvc.Port", 9261568L),
		HTTPPort("HTTP.Port", 11228928L),
		MdmConnTst("", 9134080L),
		MdmGprsApn("", 11231488L),
		MdmIspPhone("", 11231744L),
		MdmIspPwd("", 11232000L),
		MdmPin("", 11232256L),
		MdmSigTst("", 9134336L),
		PortalFncDatUpld("PortalFnc.DatUpld", 9255680L),
		PortalFncDatUpldStt("", 9252864L),
		PortalFncPortalTst("PortalFnc.PortalTst", 9255936L),
		PortalFncPortalTstStt("", 9253120L),
		PortalFncRegist("PortalFnc.Regist", 9256192L),
		PortalFncRegistStt("PortalFnc.RegistStt", 9253376L),
		PortalUsrSettingsNam("PortalUsrSettings.Nam", 9248256L),
		PortalUsrSettingsEmail("PortalUsrSettings.Email", 9248512L),
		PortalUsrSettingsPlntNam("", 9248768L),
		PortalUsrSettingsPlntId("PortalUsrSettings.PlntId", 9249024L),
		PortalBscSettingsPortalAct("PortalBscSettings.PortalAct", 9265152L),
		PortalBscSettingsUpldIntv("PortalBscSettings.UpldIntv", 9265408L),
		DnsSvcStt("", 9314304L),
		DnsSvcIsOn("", 9313792L),
		DnsSvcPwd("", 9314048L),
		FTPPushIsOn("", 9323520L),
		FTPPushConnTst("", 9323776L),
		FTPPushLogin("FTPPush.Login", 9325056L),
		FTPPushPort("FTPPush.Port", 9324032L),
		FTPPushPwd("", 9326080L),
		FTPPushSrv("", 9324288L),
		MdmGprsAlwsOn("", 11232512L),
		NameplateCmpMdulSwRev("Nameplate.CmpMdul.SwRev", 9533696L),
		NameplateCmpMdulHwRev("Nameplate.CmpMdul.HwRev", 9533952L),
		NameplateCmpMdulRev("Nameplate.CmpMdul.Rev", 9534208L),
		NameplateCmpMdulSwUpdRev("", 9534464L),
		NameplateCmpMdulSerNum("Nameplate.CmpMdul.SerNum", 11630848L),
		NameplateCmpMdulSusyId("Nameplate.CmpMdul.SusyId", 11631104L),
		NameplatePkgRev("Nameplate.PkgRev", 8532992L),
		SysDevSig("", 8619776L),
		NameplateCmpMainSwRev("Nameplate.CmpMain.SwRev", 9511168L),
		NameplateCmpMainHwRev("Nameplate.CmpMain.HwRev", 9511424L),
		NameplateCmpMainRev("Nameplate.CmpMain.Rev", 9511680L),
		NameplateCmpMainSwUpdRev("", 9511936L),
		NameplateCmpMainSerNum("Nameplate.CmpMain.SerNum", 11608320L),
		NameplateCmpMainSusyId("Nameplate.CmpMain.SusyId", 11608576L),
		NameplateCmpComSwRev("", 9513216L),
		NameplateCmpComHwRev("", 9513472L),
		NameplateCmpComRev("", 9513728L),
		NameplateCmpComSwUpdRev("", 9513984L),
		NameplateCmpComSerNum("", 11610368L),
		NameplateCmpComSusyId("Nameplate.CmpCom.SusyId", 11610624L),
		NameplateCmpFltASwSwRev("", 9515264L),
		NameplateCmpFltASwHwRev("", 9515520L),
		NameplateCmpFltASwRev("", 9515776L),
		NameplateCmpFltASwSwUpdRev("", 9516032L),
		NameplateCmpFltASwSerNum("", 11612416L),
		NameplateCmpFltASwSusyId("", 11612672L),
		NameplateCmpDispSwRev("Nameplate.CmpDisp.SwRev", 9517312L),
		NameplateCmpDispHwRev("Nameplate.CmpDisp.HwRev", 9517568L),
		NameplateCmpDispRev("Nameplate.CmpDisp.Rev", 9517824L),
		NameplateCmpDispSwUpdRev("", 9518080L),
		NameplateCmpDispSerNum("Nameplate.CmpDisp.SerNum", 11614464L),
		NameplateCmpDispSusyId("Nameplate.CmpDisp.SusyId", 11614720L),
		NameplateCmpSigProcSwRev("", 9519360L),
		NameplateCmpSigProcHwRev("", 9519616L),
		NameplateCmpSigProcRev("", 9519872L),
		NameplateCmpSigProcSwUpdRev("", 9520128L),
		NameplateCmpSigProcSerNum("Nameplate.CmpSigProc.SerNum", 11616512L),
		NameplateCmpSigProcSusyId("Nameplate.CmpSigProc.SusyId", 11616768L),
		NameplateCmpRS485SwRev("", 9521408L),
		NameplateCmpRS485HwRev("", 9521664L),
		NameplateCmpRS485Rev("", 9521920L),
		NameplateCmpRS485SwUpdRev("", 9522176L),
		NameplateCmpRS485SerNum("Nameplate.CmpRS485.SerNum", 11618560L),
		NameplateCmpRS485SusyId("Nameplate.CmpRS485.SusyId", 11618816L),
		NameplateCmpZbSwRev("", 9523456L),
		NameplateCmpZbHwRev("", 9523712L),
		NameplateCmpZbRev("", 9523968L),
		NameplateCmpZbSwUpdRev("", 9524224L),
		NameplateCmpZbSerNum("Nameplate.CmpZb.SerNum", 11620608L),
		NameplateCmpZbSusyId("Nameplate.CmpZb.SusyId", 11620864L),
		NameplateCmpBtSwRev("", 9525504L),
		NameplateCmpBtHwRev("", 9525760L),
		NameplateCmpBtRev("", 9526016L),
		NameplateCmpBtSwUpdRev("", 9526272L),
		NameplateCmpBtSerNum("Nameplate.CmpBt.SerNum", 11622656L),
		NameplateCmpBtSusyId("Nameplate.CmpBt.SusyId", 11622912L),
		NameplateCmpOSSwRev("", 9527552L),
		NameplateCmpOSHwRev("", 9527808L),
		NameplateCmpOSRev("", 9528064L),
		NameplateCmpOSSwUpdRev("", 9528320L),
		NameplateCmpOSSerNum("Nameplate.CmpOS.SerNum", 11624704L),
		NameplateCmpOSSusyId("Nameplate.CmpOS.SusyId", 11624960L),
		NameplateSubPlntNam("Nameplate.SubPlntNam", 10634752L),
		OperationRsCnt("Operation.RsCnt", 6528256L),
		OperationStrFltDetValRsIstl("Operation.StrFltDet.ValRsIstl", 8745728L),
		OperationStrFltDetOpMod("Operation.StrFltDet.OpMod", 8745984L),
		InverterVArModCfgVArMod("Inverter.VArModCfg.VArMod", 9578752L),
		InverterWModCfgWMod("Inverter.WModCfg.WMod", 9584896L),
		InverterWCtlHzModCfgWCtlHzMod("", 9591040L),
		OperationPlntCtlStt("", 4272896L),
		InverterVArModCfgVArCnstCfgVAr("", 9579008L),
		InverterVArModCfgVArCnstCfgVArNom("", 9579264L),
		InverterVArModCfgPFCnstCfgPF("Inverter.VArModCfg.PFCnstCfg.PF", 9580800L),
		InverterVArModCfgPFCnstCfgPFExt("", 9581056L),
		InverterVArModCfgPFCtlWCfgPFExtStr("", 9596672L),
		InverterVArModCfgPFCtlWCfgPFStr("Inverter.VArModCfg.PFCtlWCfg.PFStr", 9596416L),
		InverterVArModCfgPFCtlWCfgPFExtStop("Inverter.VArModCfg.PFCtlWCfg.PFExtStop", 9597440L),
		InverterVArModCfgPFCtlWCfgPFStop("Inverter.VArModCfg.PFCtlWCfg.PFStop", 9597184L),
		InverterWModCfgWCnstCfgW("Inverter.WModCfg.WCnstCfg.W", 9585152L),
		InverterWModCfgWCnstCfgWNom("Inverter.WModCfg.WCnstCfg.WNom", 9585408L),
		InverterWCtlHzModCfgWCtlHzCfgHzStr("", 9591296L),
		InverterWCtlHzModCfgWCtlHzCfgWGra("", 9591552L),
		InverterWCtlHzModCfgWCtlHzCfgHzStop("Inverter.WCtlHzModCfg.WCtlHzCfg.HzStop", 9591808L),
		InverterWCtlHzModCfgWCtlHzCfgHystEna("", 9592064L),
		InverterVArMax("Inverter.VArMax", 8596480L),

		InverterVArLim("", 8596736L),
		InverterVAMax("Inverter.VAMax", 8596992L),
		InverterVALim("Inverter.VALim", 8597248L),
		InverterPFAbsMin("Inverter.PFAbsMin", 8597504L),
		InverterWGraRecon("Inverter.WGraRecon", 9576448L),
		InverterWGraReconEna("Inverter.WGraReconEna", 9576704L),
		InverterWGra("Inverter.WGra", 9575936L),
		NameplateCmpPvProSwRev("", 9529600L),
		NameplateCmpPvProHwRev("", 9529856L),
		NameplateCmpPvProSwUpdRev("", 9530368L),
		NameplateCmpPvProRev("", 9530112L),
		NameplateCmpPvProSerNum("", 11626752L),
		NameplateCmpPvProSusyId("", 11627008L),
		OperationInvCtlStt("Operation.InvCtl.Stt", 4272640L),
		GridMsTotVANom("", 4617728L),
		GridGuardCntryAidPhAngMax("GridGuard.Cntry.Aid.PhAngMax", 8886016L),
		GridGuardCntryAidPhAngMaxTmms("", 8886272L),
		GridGuardCntryFrqCtlChgMax("GridGuard.Cntry.FrqCtl.ChgMax", 8883200L),
		GridGuardCntryFrqCtlChgMaxTmms("", 8883456L),
		GridGuardCntryFrqCtlReconMin("GridGuard.Cntry.FrqCtl.ReconMin", 8883712L),
		GridGuardCntryFrqCtlReconMax("GridGuard.Cntry.FrqCtl.ReconMax", 8883968L),
		GridGuardCntryHzRtg("GridGuard.Cntry.HzRtg", 8879872L),
		GridGuardCntryMdulGndAmpMax("GridGuard.Cntry.Mdul.GndAmpMax", 8890880L),
		GridGuardCntryMdulGndAmpMaxTmms("GridGuard.Cntry.Mdul.GndAmpMaxTmms", 8891136L),
		CntryMdulGndMdt("Cntry.Mdul.GndMdt", 8891392L),
		CntryMdulGndModReq("Cntry.Mdul.GndModReq", 8891648L),
		NameplateCmpProtConvSwRev("Nameplate.CmpProtConv.SwRev", 9531648L),
		NameplateCmpProtConvHwRev("Nameplate.CmpProtConv.HwRev", 9531904L),
		NameplateCmpProtConvRev("Nameplate.CmpProtConv.Rev", 9532160L),
		NameplateCmpProtConvSwUpdRev("Nameplate.CmpProtConv.SwUpdRev", 9532416L),
		NameplateCmpProtConvSerNum("Nameplate.CmpProtConv.SerNum", 11628800L),
		NameplateCmpProtConvSusyId("Nameplate.CmpProtConv.SusyId", 11629056L),
		DtTmPlntTmSet("", 10690304L),
		DtTmTmSyn("", 8613632L),
		InverterVArModCfgVArCtlComCfgVArNom("", 9582848L),
		InverterWModCfgWCtlComCfgW("Inverter.WModCfg.WCtlComCfg.W", 9586944L),
		InverterWModCfgWCtlComCfgWNom("", 9587200L),
		InverterVArModCfgPFCtlComCfgPF("", 9581824L),
		InverterVArModCfgPFCtlComCfgPFExt("", 9582080L),
		InverterPlntCtlIntvTmsMax("Inverter.PlntCtl.IntvTmsMax", 9602816L),
		ExpDatExpNoTag("Exp.DatExpNoTag", 9192448L),
		ExpEvtExpNoTag("Exp.EvtExpNoTag", 9192704L),
		DcCfgMPPShdwCycTms("", 8740096L),
		DcCfgMPPShdwWMaxMpp("", 8740352L),
		DcCfgMPPShdwIsOn("", 8739840L),
		GridGuardCntryVolCtlReconMin("GridGuard.Cntry.VolCtl.ReconMin", 8878080L),
		GridGuardCntryVolCtlReconMax("GridGuard.Cntry.VolCtl.ReconMax", 8878336L),
		InverterVArModCfgVArCtlVolCfgVolRefNom("", 9593600L),
		InverterVArModCfgVArCtlVolCfgVArMaxNom("", 9593856L),
		InverterVArModCfgVArCtlVolCfgVolWidNom("", 9594112L),
		InverterVArModCfgVArCtlVolCfgVArGraNom("", 9594368L),
		InverterVArModCfgVArCtlVolCfgVArTms("", 9594624L),
		InverterVArModCfgPFCtlWCfgWNomStr("Inverter.VArModCfg.PFCtlWCfg.WNomStr", 9596160L),
		InverterVArModCfgPFCtlWCfgWNomStop("Inverter.VArModCfg.PFCtlWCfg.WNomStop", 9596928L),
		InverterPlntCtlVRef("", 8806144L),
		InverterVArGra("", 9576960L),
		InverterPlntCtlVRefOfs("", 8806400L),
		InverterDGSModCfgPwrCirInopVolNom("", 9598976L),
		InverterDGSModCfgPwrCirInopTms("Inverter.DGSModCfg.PwrCirInopTms", 9599232L),
		InverterDGSModCfgDGSFlCfgArGraMod("Inverter.DGSModCfg.DGSFlCfg.ArGraMod", 9599488L),
		InverterDGSModCfgDGSFlCfgArGraNom("", 9599744L),
		UpdAvalChkIstl("", 8623872L),
		InverterDGSModCfgHystVolNom("Inverter.DGSModCfg.HystVolNom", 9600000L),
		FTPPushRemStoLcn("", 9324544L),
		OperationAbsDcSwCnt("Operation.AbsDcSwCnt", 6637312L),
		InverterDGSModCfgDGSFlCfgDbVolNomMin("", 9600256L),
		InverterDGSModCfgDGSFlCfgDbVolNomMax("", 9600512L),
		FTPPushConnTstRsl("", 9324800L),
		InverterDGSModCfgDGSMod("Inverter.DGSModCfg.DGSMod", 9600768L),
		NameplatePkgTrtRev("Nameplate.PkgTrtRev", 8533504L),
		NameplatePkgUpdRev("Nameplate.PkgUpdRev", 8533248L),
		CntryMdulGndFltRea("", 8891904L),
		FTPPushDatExpNoTag("", 9325312L),
		FTPPushDatExpCSVIsOn("", 9325568L),
		FTPPushDatExpXMLIsOn("", 9325824L),
		ExpDatExpCSVIsOn("", 9192960L),
		ExpDatExpXMLIsOn("", 9193216L),
		GridMsTotPF("", 6707200L),
		InverterVArModCfgVArCtlVolCfgVArGraMod("", 9594880L),
		GridGuardCntryAidHzMonStt("", 8886528L),
		GridGuardCntryAidHzMonHzMonTmms("", 8886784L),
		GridGuardCntryAidAsymDetStt("GridGuard.Cntry.Aid.AsymDet.Stt", 8887040L),
		GridGuardCntryAidAsymDetAsymMax("GridGuard.Cntry.Aid.AsymDet.AsymMax", 8887296L),
		GridGuardCntryAidAsymDetAsymMaxTmms("GridGuard.Cntry.Aid.AsymDet.AsymMaxTmms", 8887552L),
		MltFncSwOpMode("", 8628736L),
		MltFncSwSelfCsmpMinOnTmm("", 8628992L),
		MltFncSwSelfCsmpMinOnPwr("", 8629248L),
		MltFncSwSelfCsmpMinOnPwrTmm("", 8629504L),
		SysDevRstr("", 8620032L),
		MltFncSwComCtlStt("", 8629760L),
		InverterDcCtlTurCfgPC1("", 8632576L),
		InverterDcCtlTurCfgPC2("", 8632832L),
		InverterDcCtlTurCfgPC3("", 8633088L),
		InverterDcCtlTurCfgPC4("", 8633344L),
		InverterDcCtlTurCfgKP("", 8633600L),
		InverterDcCtlTurCfgKI("", 8633856L),
		InverterDcCtlTurCfgKD("", 8634112L),
		MltFncSwBatChaMinOnPwr("", 8630016L),
		MltFncSwBatChaMinReconTmm("", 8630272L),
		GridGuardCntryLoginMdt("GridGuard.Cntry.LoginMdt", 8855552L),
		GridMsTotPFPrc("", 6707456L),
		GridMsTotPFExt("", 4610560L),
		MeteringTotWhMod("Metering.TotWhMod", 8792576L),
		MeteringPvMsTotWhOut("", 4596480L),
		MeteringGridMsTotWhOut("Metering.GridMs.TotWhOut", 4596736L),
		MeteringGridMsTotWhIn("", 4596992L),
		MeteringPvMsTotWOut("", 4601088L),
		MeteringGridMsTotWOut("Metering.GridMs.TotWOut", 4601344L),
		MeteringGridMsTotWIn("Metering.GridMs.TotWIn", 4601600L),
		GridGuardCntryAidHzMonHzLim("", 8888576L),
		GridGuardCntryAidImpMonAmpAmpl("GridGuard.Cntry.Aid.ImpMon.AmpAmpl", 8889088L),
		GridGuardCntryAidImpMonMaxImpGra("", 8888832L),
		GridGuardCntryAidImpMonStt("", 8889344L),
		GridGuardCntryAidPerAidAmpl("GridGuard.Cntry.Aid.PerAid.Ampl", 8887808L),
		GridGuardCntryAidPerAidHz("GridGuard.Cntry.Aid.PerAid.Hz", 8888064L),
		GridGuardCntryAidPasAidStt("", 8888320L),
		GridGuardCntryVolCtlhLimNom("", 8870400L),
		GridGuardCntryVolCtllLimNom("", 8870656L),
		GridGuardCntryVolCtlReconMaxNom("GridGuard.Cntry.VolCtl.ReconMaxNom", 8878592L),
		GridGuardCntryVolCtlReconMinNom("GridGuard.Cntry.VolCtl.ReconMinNom", 8878848L),
		GridGuardCntryVRefOfs("GridGuard.Cntry.VRefOfs", 8858624L),
		GridMsCO2Red("", 4616192L),
		GridMsCO2RedSpc("", 8811264L),
		GridMsGriTyp("", 4616704L),
		GridMsImp("", 6713600L),
		InverterDcCtlTurCfgPMid("Inverter.DcCtlTurCfg.PMid", 8634368L),
		InverterDcCtlTurCfgPwrCirInopVol("", 8635648L),
		InverterDcCtlTurCfgVMid("Inverter.DcCtlTurCfg.VMid", 8634624L),
		InverterDcCtlTurCfgVMax("Inverter.DcCtlTurCfg.VMax", 8635136L),
		InverterDcCtlTurCfgVStr("Inverter.DcCtlTurCfg.VStr", 8634880L),
		InverterDcCtlTurCfgWGra("", 8635392L),
		InverterRplDetAmpl("Inverter.RplDet.Ampl", 8626944L),
		InverterRplDetHz("", 8626688L),
		InverterRplDetOpMod("", 8627200L),
		MdulGndVol("", 4545280L),
		NameplateBstConvHwRev("Nameplate.BstConv.HwRev", 8535808L),
		NameplateBstConvSwRev("Nameplate.BstConv.SwRev", 8535552L),
		OperationBckOpMod("Operation.BckOpMod", 8602880L),
		OperationBckStt("Operation.BckStt", 4417536L),
		OperationPwrBalOpMod("Operation.PwrBal.OpMod", 8600320L),
		OperationPwrBalPwrGrdMaxW("", 8600576L),
		MeteringPvMsTotS0Out("", 6724864L),
		MeteringGridMsTotS0Out("", 6725120L),
		MeteringGridMsTotS0In("Metering.GridMs.TotS0In", 6725376L),
		GridGuardCntryGridGuardRev("GridGuard.Cntry.GridGuardRev", 8855808L),
		MeteringCsmpTotWIn("", 4602112L),
		MeteringSelfCsmpAbsSelfCsmpInc("Metering.SelfCsmp.AbsSelfCsmpInc", 4631808L),
		MeteringSelfCsmpDySelfCsmpInc("Metering.SelfCsmp.DySelfCsmpInc", 4632064L),
		OperationPvGriConn("Operation.PvGriConn", 4630016L),
		OperationCsmpGriConnStt("", 4630272L),
		BatDiagCapacThrpCnt("Bat.Diag.CapacThrpCnt", 4791808L),
		SelfCsmpBatChaSttMin("", 8599296L),
		OperationComFltSSMId("", 6983424L),
		OperationStrFltDetSMUWrnId("", 6662144L),
		DiagSigIn1Stt("", 6661632L),
		DiagSigIn2Stt("", 6661888L),
		DevUpdOpMode("", 9051904L),
		DevUpdUpdSrc("", 9052160L),
		DevUpdStt("", 2760960L),
		UpdTxAttCnt("", 6523392L),
		UpdTxAttTm("", 6523136L),
		MeteringPvMsS0kWhOut("", 8795392L),
		MeteringGridMsS0kWhOut("", 8795648L),
		MeteringGridMsS0kWhIn("Metering.GridMs.S0kWhIn", 8795904L),
		UpdOpMode("", 8624128L),
		GriSwAutoComFailStt("", 8638976L),
		GriSwInitAutoStt("", 8639232L),
		GriSwStt("", 8467200L),
		GriSwAuto("", 8467712L),
		OperationComTmOut("Operation.ComTmOut", 9055488L),
		GriSwStrDet("", 8639488L),
		InverterDGSModCfgDGSFlCfgArGraNomPrc("", 9601024L),
		OperationAutoEna("Operation.AutoEna", 9055232L),
		MeteringCsmpTotWhIn("", 4597248L),
		GridMsPhVphsA2B("", 4606720L),
		MeteringGridMsTotkWhOutSet("Metering.GridMs.TotkWhOutSet", 10893056L),
		MeteringGridMsTotkWhInSet("Metering.GridMs.TotkWhInSet", 10893312L),
		MeteringADirphsA("Metering.ADir.phsA", 8817920L),
		MeteringADirphsB("Metering.ADir.phsB", 8818176L),
		OperationActFnc("Operation.ActFnc", 9337600L),
		InverterWModCfgGriSwOpnZerW("", 9584640L),
		InverterWCtlVolModCfgCrvNum("Inverter.WCtlVolModCfg.CrvNum", 9588992L),
		InverterUtilCrvCfgCrvCrvTms("", 9604096L),
		InverterUtilCrvCfgCrvRmpDec("Inverter.UtilCrvCfg.Crv.RmpDec", 9604352L),
		InverterUtilCrvCfgCrvRmpInc("Inverter.UtilCrvCfg.Crv.RmpInc", 9604608L),
		InverterUtilCrvCfgCrvNumPt("Inverter.UtilCrvCfg.Crv.NumPt", 9604864L),
		InverterUtilCrvCfgCrvXVal1("Inverter.UtilCrvCfg.Crv.XVal1", 9605120L),
		InverterUtilCrvCfgCrvYVal1("Inverter.UtilCrvCfg.Crv.YVal1", 9605376L),
		InverterUtilCrvCfgCrvXVal2("Inverter.UtilCrvCfg.Crv.XVal2", 9605632L),
		InverterUtilCrvCfgCrvYVal2("Inverter.UtilCrvCfg.Crv.YVal2", 9605888L),
		InverterUtilCrvCfgCrvXVal3("Inverter.UtilCrvCfg.Crv.XVal3", 9606144L),
		InverterUtilCrvCfgCrvYVal3("Inverter.UtilCrvCfg.Crv.YVal3", 9606400L),
		InverterUtilCrvCfgCrvXVal4("Inverter.UtilCrvCfg.Crv.XVal4", 9606656L),
		InverterUtilCrvCfgCrvYVal4("Inverter.UtilCrvCfg.Crv.YVal4", 9606912L),
		InverterUtilCrvCfgCrvXVal5("Inverter.UtilCrvCfg.Crv.XVal5", 9607168L),
		InverterUtilCrvCfgCrvYVal5("Inverter.UtilCrvCfg.Crv.YVal5", 9607424L),
		InverterUtilCrvCfgCrvXVal6("Inverter.UtilCrvCfg.Crv.XVal6", 9607680L),
		InverterUtilCrvCfgCrvYVal6("Inverter.UtilCrvCfg.Crv.YVal6", 9607936L),
		InverterWCtlHzModCfgWCtlHzCfgHzStopWGra("", 9592320L),
		InverterWGraConn("Inverter.WGraConn", 9577216L),
		AlrmEmailIsOn("Alrm.Email.IsOn", 9330688L),
		AlrmEmailRecp("Alrm.Email.Recp", 9331200L),
		AlrmEmailTstEmailTx("Alrm.Email.TstEmailTx", 9331456L),
		MbTcpSrvIsOn("", 9138176L),
		MbTcpSrvPort("", 9138432L),
		MbUdpSrvIsOn("", 9138688L),
		MbUdpSrvPort("", 9138944L),
		SpdwrDhcpSrvIsOn("", 9072640L),
		SpdwrDhcpSrvMinIp("", 9072896L),
		SpdwrDhcpSrvMaxIp("", 9073152L),
		SpdwrDhcpSrvSnetMsk("", 9073408L),
		SpdwrDhcpSrvIp("", 9073664L),
		DtTmTmSynSrc("", 8621568L),
		DtTmNtpSrv("", 8621824L),
		InOutAnInA1("", 4433664L),
		InOutAnInA2("", 4433920L),
		InOutAnInA3("", 4434176L),
		InOutAnInVol1("", 4434432L),
		InverterAfciIsOn("", 8598016L),
		MeteringCsmpTotkWhInSet("Metering.Csmp.TotkWhInSet", 10893568L),
		MeteringMsItf1ConnLcn("Metering.MsItf1.ConnLcn", 8819712L),
		MeteringMsItf2ConnLcn("Metering.MsItf2.ConnLcn", 8819968L),
		MeteringMsItf3ConnLcn("Metering.MsItf3.ConnLcn", 8820224L),
		MeteringMsItf1MsType("Metering.MsItf1.MsType", 8820480L),
		MeteringMsItf2MsType("Metering.MsItf2.MsType", 8820736L),
		MeteringMsItf3MsType("Metering.MsItf3.MsType", 8820992L),
		MeteringADirphsC("Metering.ADir.phsC", 8818432L),
		InverterOffGriOffGriAct("Inverter.OffGri.OffGriAct", 9613056L),
		EnvInsolSnsCrv0InsolMin("Env.InsolSns.Crv0.InsolMin", 9384192L),
		EnvInsolSnsCrv0InsolMax("Env.InsolSns.Crv0.InsolMax", 9384448L),
		EnvInsolSnsCrv0MsValMin("Env.InsolSns.Crv0.MsValMin", 9384704L),
		EnvInsolSnsCrv0MsValMax("Env.InsolSns.Crv0.MsValMax", 9384960L),
		USBFreMem("", 4988672L),
		USB2FreMem("", 4988928L),
		InverterFstStop("Inverter.FstStop", 9613312L),
		MeteringGridMsDyWhIn("Metering.GridMs.DyWhIn", 4597760L),
		NameplateCmpMainTyp("Nameplate.CmpMain.Typ", 9512192L),
		NameplateCmpComTyp("", 9514240L),
		NameplateCmpFltASwTyp("", 9516288L),
		NameplateCmpDispTyp("Nameplate.CmpDisp.Typ", 9518336L),
		NameplateCmpSigProcTyp("", 9520384L),
		NameplateCmpRS485Typ("", 9522432L),
		NameplateCmpZbTyp("", 9524480L),
		NameplateCmpBtTyp("", 9526528L),
		NameplateCmpOSTyp("", 9528576L),
		NameplateCmpPvProTyp("", 9530624L),
		NameplateCmpProtConvTyp("Nameplate.CmpProtConv.Typ", 9532672L),
		NameplateCmpMdulTyp("Nameplate.CmpMdul.Typ", 9534720L),
		OperationKeySwStt("Operation.KeySwStt", 4299008L),
		DtTmLcnTm("", 4429568L),
		OperationDcSwStt("", 6637568L),
		OperationDcSwEvtMsg("Operation.DcSw.Evt.Msg", 6637824L),
		DcMsStrgStt("", 6646016L),
		SpdwrComSocAStt("", 4888064L),
		SpdwrComSocAConnSpd("", 4888320L),
		SpdwrComSocBStt("", 4888576L),
		SpdwrComSocBConnSpd("", 4888832L),
		SpdwrActlIp("", 4889088L),
		SpdwrActlSnetMsk("", 4889344L),
		SpdwrActlGwIp("", 4889600L),
		SpdwrActlDnsSrvIp("", 4889856L),
		WebConnStt("WebConn.Stt", 4922880L),
		WebConnIsOn("WebConn.IsOn", 9130496L),
		NameplateMacId("Nameplate.MacId", 10628864L),
		SpdwrAutoCfgIsOn("", 9079296L),
		SpdwrIp("", 11165952L),
		SpdwrSnetMsk("", 11166208L),
		SpdwrGwIp("", 11166464L),
		SpdwrDnsSrvIp("", 11166720L),
		MeteringPvMsTotWOutCalc("Metering.PvMs.TotWOutCalc", 4600832L),
		MeteringPvMsTotWhOutCalc("Metering.PvMs.TotWhOutCalc", 4598016L),
		SpdwrComSocADpxMode("", 4890112L),
		SpdwrComSocBDpxMode("", 4890368L),
		BatDiagTotAhIn("", 4793856L),
		BatDiagTotAhOut("", 4794112L),
		ChaActChaMod("", 6894080L),
		MeteringGnMsTotWOut("", 4598784L),
		MaintFulEqCha("", 6899200L),
		BatChaStt("", 2710016L),
		BatTmpVal("Bat.TmpVal", 4807424L),
		BatVol("", 4807680L),
		MeteringWhIn("Metering.WhIn", 4602368L),
		MeteringWhOut("Metering.WhOut", 4602624L),
		GnAutoStr("Gn.AutoStr", 8920576L),
		OperationGnDmdReas("Operation.GnDmdReas", 6823424L),
		MeteringGnMsTotWhOutCalc("Metering.GnMs.TotWhOutCalc", 6695680L),
		GnManCtl("", 8920832L),
		MeteringGnMsTotOpTms("", 6696960L),
		GnDmdBatChaTm1OffLim("", 8927488L),
		GnDmdBatChaTm1OnLim("", 8927744L),
		GnDiagStrCnt("Gn.Diag.StrCnt", 6828544L),
		OperationGriCreaSrc("Operation.GriCreaSrc", 8791296L),
		MltFncSwStt("", 6514944L),
		MeteringSelfCsmpSelfCsmpWh("Metering.SelfCsmp.SelfCsmpWh", 4631040L),
		MeteringSelfCsmpSelfCsmpInc("Metering.SelfCsmp.SelfCsmpInc", 4631552L),
		MeteringSelfCsmpActlSelfCsmp("Metering.SelfCsmp.ActlSelfCsmp", 4631296L),
		BatDiagActlCapacNom("Bat.Diag.ActlCapacNom", 6909440L),
		BatAmp("", 4807936L),
		ChaBstChaTmm("", 8986112L),
		ChaEqChaTmh("", 8986368L),
		ChaFulChaTmh("", 8986624L),
		OperationFltRstrMaxCnt("Operation.FltRstrMaxCnt", 8637184L),
		ChaMaxChaAmp("", 8986880L),
		ChaActlChaVolSpt("", 6894336L),
		BatCapacRtg("", 8993024L),
		BatTmpMax("Bat.TmpMax", 8993280L),
		BatTyp("", 8993536L),
		BatVRtg("", 8993792L),
		GnOperationAckn("Gn.Operation.Ackn", 8637440L),
		GnARtg("", 8921088L),
		GnDmdWIsOn("", 8923648L),
		GnDmdWWOff("", 8923904L),
		GnDmdWWOn("", 8924160L),
		GnOpStt("", 4286976L),
		SelfCsmpSelfCsmpIncIsOn("", 8599552L),
		MeteringGridMsDyWhFeed("Metering.GridMs.DyWhFeed", 4598272L),
		MeteringGriFailTms("Metering.GriFailTms", 4600064L),
		DcMsAmpMsCnt("", 6646272L),
		USB1FreMem("", 4989184L),
		MaintExIsoMs("Maint.ExIsoMs", 8601856L),
		SmtpSrv("", 9124096L),
		SmtpPort("", 9124352L),
		SmtpLogin("", 9124608L),
		SmtpPwd("", 9124864L),
		SmtpCry("", 9125120L),
		DtTmDoTmSynSrc("", 8622080L),
		InOutAnInA4("", 4434688L),
		InOutAnInVol2("", 4434944L),
		InOutAnInVol3("", 4435200L),
		InOutAnInVol4("", 4435456L),
		PortalBscSettingsSigCyc("PortalBscSettings.SigCyc", 9266176L),
		PortalBscSettingsUpldTm("PortalBscSettings.UpldTm", 9266432L),
		DevRmvDev("Dev.RmvDev", 10696192L),
		DevRmvAllDev("Dev.RmvAllDev", 8641024L),
		EnvWndDir("Env.WndDir", 5214720L),
		AlrmFilCfgAlrmWCtl("Alrm.FilCfg.AlrmWCtl", 9331968L),
		AlrmFilCfgAlrmVArCtl("", 9332224L),
		AlrmEmailTstEmailRsl("Alrm.Email.TstEmailRsl", 9332480L),
		InverterUtilCrvCfgCrvXVal7("Inverter.UtilCrvCfg.Crv.XVal7", 9608192L),
		InverterUtilCrvCfgCrvYVal7("Inverter.UtilCrvCfg.Crv.YVal7", 9608448L),
		InverterUtilCrvCfgCrvXVal8("Inverter.UtilCrvCfg.Crv.XVal8", 9608704L),
		InverterUtilCrvCfgCrvYVal8("Inverter.UtilCrvCfg.Crv.YVal8", 9608960L),
		InverterVArModCfgVArCtlVolCrvCfgCrvNum("", 9611264L),
		InverterVArModCfgVArCtlVolCrvCfgEnaW("", 9611520L),
		InverterVArModCfgVArCtlVolCrvCfgDsaW("", 9611776L),
		InverterWCtlHzModCfgWCtlHzCfgHzStopWGraTms("", 9592576L),
		InverterVArModCfgPFCtlWCfgEnaVol("", 9597696L),
		InverterVArModCfgPFCtlWCfgDsaVol("Inverter.VArModCfg.PFCtlWCfg.DsaVol", 9597952L),
		InverterUtilCrvCfgCrvXRef("Inverter.UtilCrvCfg.Crv.XRef", 9603584L),
		InverterUtilCrvCfgCrvYRef("Inverter.UtilCrvCfg.Crv.YRef", 9603840L),
		InverterUtilCrvCfgCrv2CrvTms("", 9614336L),
		InverterUtilCrvCfgCrv2RmpDec("Inverter.UtilCrvCfg.Crv2.RmpDec", 9614592L),
		InverterUtilCrvCfgCrv2RmpInc("Inverter.UtilCrvCfg.Crv2.RmpInc", 9614848L),
		InverterUtilCrvCfgCrv2NumPt("Inverter.UtilCrvCfg.Crv2.NumPt", 9615104L),
		InverterUtilCrvCfgCrv2XRef("Inverter.UtilCrvCfg.Crv2.XRef", 9615360L),
		InverterUtilCrvCfgCrv2YRef("Inverter.UtilCrvCfg.Crv2.YRef", 9615616L),
		InverterUtilCrvCfgCrv2XVal1("Inverter.UtilCrvCfg.Crv2.XVal1", 9615872L),
		InverterUtilCrvCfgCrv2XVal2("Inverter.UtilCrvCfg.Crv2.XVal2", 9616384L),
		InverterUtilCrvCfgCrv2XVal3("Inverter.UtilCrvCfg.Crv2.XVal3", 9616896L),
		InverterUtilCrvCfgCrv2XVal4("Inverter.UtilCrvCfg.Crv2.XVal4", 9617408L),
		InverterUtilCrvCfgCrv2XVal5("Inverter.UtilCrvCfg.Crv2.XVal5", 9617920L),
		InverterUtilCrvCfgCrv2XVal6("Inverter.UtilCrvCfg.Crv2.XVal6", 9618432L),
		InverterUtilCrvCfgCrv2XVal7("Inverter.UtilCrvCfg.Crv2.XVal7", 9618944L),
		InverterUtilCrvCfgCrv2XVal8("Inverter.UtilCrvCfg.Crv2.XVal8", 9619456L),
		InverterUtilCrvCfgCrv2YVal1("Inverter.UtilCrvCfg.Crv2.YVal1", 9616128L),
		InverterUtilCrvCfgCrv2YVal2("Inverter.UtilCrvCfg.Crv2.YVal2", 9616640L),
		InverterUtilCrvCfgCrv2YVal3("Inverter.UtilCrvCfg.Crv2.YVal3", 9617152L),
		InverterUtilCrvCfgCrv2YVal4("Inverter.UtilCrvCfg.Crv2.YVal4", 9617664L),
		InverterUtilCrvCfgCrv2YVal5("Inverter.UtilCrvCfg.Crv2.YVal5", 9618176L),
		InverterUtilCrvCfgCrv2YVal6("Inverter.UtilCrvCfg.Crv2.YVal6", 9618688L),
		InverterUtilCrvCfgCrv2YVal7("Inverter.UtilCrvCfg.Crv2.YVal7", 9619200L),
		InverterUtilCrvCfgCrv2YVal8("Inverter.UtilCrvCfg.Crv2.YVal8", 9619712L),
		SpdwrComSocCStt("", 4887040L),
		SpdwrComSocCConnSpd("", 4887296L),
		SpdwrComSocDStt("", 4887552L),
		SpdwrComSocDConnSpd("", 4887808L),
		SpdwrComSocCDpxMode("", 4890624L),
		SpdwrComSocDDpxMode("", 4890880L),
		PwrCtlMdulOpMode("", 9612800L),
		PwrCtlMdulDigInStt("", 5381632L),
		InverterWCtlHzModCfgWCtlHzCfgHzStopMin("Inverter.WCtlHzModCfg.WCtlHzCfg.HzStopMin", 9592832L),
		InverterWCtlHzModCfgWCtlHzCfgHzStopMax("Inverter.WCtlHzModCfg.WCtlHzCfg.HzStopMax", 9593088L),
		IecCfgGoCfgGoAppId("", 9144832L),
		GridGuardCntryFrqCtlSwMax("GridGuard.Cntry.FrqCtl.SwMax", 8884224L),
		GridGuardCntryFrqCtlSwMaxTmms("", 8884480L),
		GridGuardCntryFrqCtlSwMin("GridGuard.Cntry.FrqCtl.SwMin", 8884736L),
		GridGuardCntryFrqCtlSwMinTmms("", 8884992L),
		GridGuardCntryFrqCtlSrcHzLimRedCom("", 8879616L),
		OperationPlntCtlSrcFstStop("Operation.PlntCtl.SrcFstStop", 8894464L),
		InverterHzLimRed("Inverter.HzLimRed", 9613568L),
		AlrmFilCfgAlrmWrn("Alrm.FilCfg.AlrmWrn", 9332736L),
		AlrmEmailLang("Alrm.Email.Lang", 9332992L),
		SmtpOptTxAdr("", 9125376L),
		InverterWModCfgWCtlComCfgWNomPrc("", 9587456L),
		InverterVArModCfgVArCtlComCfgVArNomPrc("", 9583104L),
		InOutDigInSttGrp1("", 4432640L),
		InOutDigInSttGrp2("", 4432896L),
		GridMsPhVphsB2C("", 4606976L),
		GridMsPhVphsC2A("", 4607232L),
		InverterPwrCirCom("", 4416512L),
		GridGuardCntryVolCtlRproTmms("GridGuard.Cntry.VolCtl.RproTmms", 8877312L),
		IecCfgGoCfgGoMacId("", 9145088L),
		PCCARtg("", 8825344L),
		InverterWModCfgWCtlComCfgASpt("", 9624064L),
		InverterVArModCfgVArCtlComCfgArSpt("", 9624320L),
		InverterWModCfgGnCtlComCfgAMax("Inverter.WModCfg.GnCtlComCfg.AMax", 9624576L),
		OperationOpStt("Operation.OpStt", 4270080L),
		InverterFltAMod("Inverter.FltAMod", 8595200L),
		PlntDcWRtg("", 8727040L),
		PCCWMaxMod("PCC.WMaxMod", 9623040L),
		PCCDynWMax("", 9623808L),
		PCCWMax("", 9623296L),
		PCCWMaxNom("", 9623552L),
		PlntCtlIsOn("", 9622784L),
		ExSwExSwCnt("", 8828928L),
		ExSwOpnTmms("", 8829184L),
		ExSwClsTmms("", 8829440L),
		GnMsTotOpTms("", 6833664L),
		GnMsTotWhOutCalc("", 6833920L),
		GnMsTotWOut("", 4737024L),
		ChaDschStopVol("", 8987136L),
		ChaChaAmpMax("", 8987392L),
		ChaDschAmpMax("", 8987648L),
		PubGriStt("", 8789760L),
		ChaBstChaVolSpt("", 8987904L),
		ChaFulChaVolSpt("", 8988160L),
		ChaEqChaVolSpt("", 8988416L),
		ChaTrcChaVolSpt("", 8988672L),
		GridGuardCntryVolCtlReconMinDif("GridGuard.Cntry.VolCtl.ReconMinDif", 8870912L),
		GridGuardCntryVolCtlReconMaxDif("GridGuard.Cntry.VolCtl.ReconMaxDif", 8871168L),
		GridGuardCntryFrqCtlReconMinDif("GridGuard.Cntry.FrqCtl.ReconMinDif", 8871424L),
		GridGuardCntryFrqCtlReconMaxDif("GridGuard.Cntry.FrqCtl.ReconMaxDif", 8871680L),
		GnVolCtlMin("", 8932608L),
		GnVolCtlMax("", 8932864L),
		GnVolCtlReconMinDif("", 8933120L),
		GnVolCtlReconMaxDif("", 8933376L),
		GnFrqCtlMin("", 8933632L),
		GnFrqCtlMax("", 8933888L),
		GnFrqCtlReconMinDif("", 8934144L),
		GnFrqCtlReconMaxDif("", 8934400L),
		GnVolCtlRvPwrMax("", 8934656L),
		GnVolCtlRvPwrMaxTms("", 8934912L),
		ExtGridMsTotW("", 4632576L),
		ExtGridMsWphsA("", 4632832L),
		ExtGridMsWphsB("", 4633088L),
		ExtGridMsWphsC("", 4633344L),
		ExtGridMsTotVAr("", 6730752L),
		ExtGridMsVArphsA("", 6731008L),
		ExtGridMsVArphsB("", 6731264L),
		ExtGridMsVArphsC("", 6731520L),
		ExtGridMsHz("", 4634624L),
		ExtGridMsPhVphsA("", 4634880L),
		ExtGridMsPhVphsB("", 4635136L),
		ExtGridMsPhVphsC("", 4635392L),
		ExtGridMsAphsA("", 4635648L),
		ExtGridMsAphsB("", 4635904L),
		ExtGridMsAphsC("", 4636160L),
		GridMsPhVNomphsA2B("", 4619776L),
		GridMsPhVNomphsB2C("", 4620032L),
		GridMsPhVNomphsC2A("", 4620288L),
		PlntVARtg("", 9641472L),
		PlntLoVolLinRisLen("", 9641728L),
		PlntLoVolLinInducReactLen("", 9641984L),
		PlntLoVolLinLoVolLen("", 9642240L),
		PlntMedVolLinRisLen("", 9642496L),
		PlntMedVolLinCapacReactLen("", 9642752L),
		PlntMedVolLinMedVolLen("", 9643008L),
		PlntTrfVARtg("", 9643264L),
		PlntTrfSCVol("", 9643520L),
		PCCHiVolRtg("", 9643776L),
		MeteringMsItf1SerNumEN("", 8821248L),
		MeteringMsItf2SerNumEN("", 8821504L),
		MeteringMsItf3SerNumEN("", 8821760L),
		NameplateCmpMdul2SwRev("Nameplate.CmpMdul2.SwRev", 9535744L),
		NameplateCmpMdul2HwRev("Nameplate.CmpMdul2.HwRev", 9536000L),
		NameplateCmpMdul2Rev("Nameplate.CmpMdul2.Rev", 9536256L),
		NameplateCmpMdul2SwUpdRev("", 9536512L),
		NameplateCmpMdul2SerNum("Nameplate.CmpMdul2.SerNum", 11632896L),
		NameplateCmpMdul2SusyId("Nameplate.CmpMdul2.SusyId", 11633152L),
		NameplateCmpMdul2Typ("Nameplate.CmpMdul2.Typ", 9536768L),
		PwrCtlMdulWCnstClsDigInD00("", 8641280L),
		PwrCtlMdulWCnstClsDigInD01("", 8641536L),
		PwrCtlMdulWCnstClsDigInD02("", 8641792L),
		PwrCtlMdulWCnstClsDigInD03("", 8642048L),
		PwrCtlMdulWCnstClsDigInD04("", 8642304L),
		PwrCtlMdulWCnstClsDigInD05("", 8642560L),
		PwrCtlMdulWCnstClsDigInD06("", 8642816L),
		PwrCtlMdulWCnstClsDigInD07("", 8643072L),
		PwrCtlMdulWCnstClsDigInD08("", 8643328L),
		PwrCtlMdulWCnstClsDigInD09("", 8643584L),
		PwrCtlMdulWCnstClsDigInD10("", 8643840L),
		PwrCtlMdulWCnstClsDigInD11("", 8644096L),
		PwrCtlMdulWCnstClsDigInD12("", 8644352L),
		PwrCtlMdulWCnstClsDigInD13("", 8644608L),
		PwrCtlMdulWCnstClsDigInD14("", 8644864L),
		PwrCtlMdulWCnstClsDigInD15("", 8645120L),
		PwrCtlMdulFlbTmh("", 8645376L),
		PwrCtlMdulFlbVal("", 8645632L),
		PwrCtlMdulFltClrTms("", 8645888L),
		InverterVArModCfgVArModDmd("Inverter.VArModCfg.VArModDmd", 9579520L),
		InverterVArModCfgVArCnstCfgDmdVAr("", 9579776L),
		InverterVArModCfgVArCnstCfgDmdVArNom("", 9580032L),
		InverterDGSModCfgDGSFlCfgArGraSag("", 9601280L),
		InverterDGSModCfgDGSFlCfgArGraSwell("Inverter.DGSModCfg.DGSFlCfg.ArGraSwell", 9601536L),
		InverterUtilCrvCfgCrvModCfgCrvNum("Inverter.UtilCrvCfg.CrvModCfg.CrvNum", 9620224L),
		InverterUtilCrvCfgCrvModCfgCrvEna("Inverter.UtilCrvCfg.CrvModCfg.CrvEna", 9620480L),
		InverterUtilCrvCfgCrvModCfgEnaTrg("Inverter.UtilCrvCfg.CrvModCfg.EnaTrg", 9620736L),
		InverterUtilCrvCfgCrvModCfgDsaTrg("Inverter.UtilCrvCfg.CrvModCfg.DsaTrg", 9620992L),
		InverterUtilCrvCfgCrvModCfgTrgRef("Inverter.UtilCrvCfg.CrvModCfg.TrgRef", 9621248L),
		InverterUtilCrvCfgCrvPt1XVal("Inverter.UtilCrvCfg.CrvPt1.XVal", 9609216L),
		InverterUtilCrvCfgCrvPt1YVal("Inverter.UtilCrvCfg.CrvPt1.YVal", 9609472L),
		InverterUtilCrvCfgCrvPt2XVal("Inverter.UtilCrvCfg.CrvPt2.XVal", 9609728L),
		InverterUtilCrvCfgCrvPt2YVal("Inverter.UtilCrvCfg.CrvPt2.YVal", 9609984L),
		InverterUtilCrvCfgCrvPt3XVal("Inverter.UtilCrvCfg.CrvPt3.XVal", 9610240L),
		InverterUtilCrvCfgCrvPt3YVal("Inverter.UtilCrvCfg.CrvPt3.YVal", 9610496L),
		BatOpStt("", 4808192L),
		/**
		 * UnknownCode is the fallback of fromCode. Its code of −1 can never equal a value masked
		 * with 0xFFFF00, which always lies between 0 and 0xFFFF00, so masked lookups reach it only
		 * when nothing else matches.
		 */
		NameplateCmpBMSSwRev("", 9537792L), NameplateCmpBMSHwRev("", 9538048L), NameplateCmpBMSRev("", 9538304L), NameplateCmpBMSSwUpdRev("", 9538560L), NameplateCmpBMSSerNum("", 11634944L), NameplateCmpBMSSusyId("Nameplate.CmpBMS.SusyId", 11635200L), NameplateCmpBMSTyp("", 9538816L), MeteringMsSpdwrSerNumEN("", 9085440L), MeteringMsSpdwrHealth("Metering.MsSpdwr.Health", 4893184L), BatCelVol("", 4806912L), OperationInverterHealth("Operation.Inverter.Health", 4279296L), OperationBatHealth("Operation.Bat.Health", 4279552L), InverterUtilCrvCfgCrv0CrvTms("", 9625088L), InverterUtilCrvCfgCrv0RmpDec("Inverter.UtilCrvCfg.Crv0.RmpDec", 9625344L), InverterUtilCrvCfgCrv0RmpInc("Inverter.UtilCrvCfg.Crv0.RmpInc", 9625600L), InverterUtilCrvCfgCrv0RsRmpInc("Inverter.UtilCrvCfg.Crv0.RsRmpInc", 9626624L), InverterUtilCrvCfgCrv0NumPt("Inverter.UtilCrvCfg.Crv0.NumPt", 9625856L), InverterUtilCrvCfgCrv0XRef("Inverter.UtilCrvCfg.Crv0.XRef", 9626112L), InverterUtilCrvCfgCrv0YRef("Inverter.UtilCrvCfg.Crv0.YRef", 9626368L), PCCWMaxAv("", 9622528L), QtlQtlPvHi("", 7609856L), QtlQtlPvLo("", 7610112L), QtlQtlBatHi("", 7610368L), QtlQtlBatLo("", 7610624L), QtlQtlInvHi("", 7610880L), QtlQtlInvLo("", 7611136L), QtlPaQtlPvHi("", 9707008L), QtlPaQtlPvLo("", 9707264L), QtlPaQtlBatHi("", 9707520L), QtlPaQtlBatLo("", 9707776L), QtlPaQtlInvHi("", 9708032L), QtlPaQtlInvLo("", 9708288L), NameplateBatVendor("Nameplate.Bat.Vendor", 8530944L), NameplateBatProdTm("Nameplate.Bat.ProdTm", 8531200L), OperationBatConvChaSwCnt("Operation.BatConv.ChaSwCnt", 4809728L), OperationBatConvDschaSwCnt("Operation.BatConv.DschaSwCnt", 4809984L), BatOpTms("", 4810240L), BatEpsChaSttMin("", 8992768L), BatCapacRtgWh("", 8992512L), OperationStoOpMode("Operation.StoOpMode", 9717248L), InverterWModCfgWCtlComCfgWSpt("", 9585664L), InverterWModCfgWCtlComCfgWCtlComAct("", 9585920L), InverterVArModCfgVArCtlComCfgVArSpt("", 9624832L), PvGenPvWh("", 4637440L), TotValTotCsmp("", 5519872L), TotValSelfCsmp("", 5520128L), TotValDirCsmp("", 5520384L), BatChrgBatChrg("", 4810496L), BatDschBatDsch("", 4810752L), PvGenPvW("", 4637184L), CurValTotCsmp("", 5517568L), CurValSelfCsmp("CurVal.SelfCsmp", 5517824L), CurValDirCsmp("CurVal.DirCsmp", 5518080L), BatChrgCurBatCha("", 4811008L), BatDschCurBatDsch("", 4811264L), CurValSelfCsmpNom("", 5518336L), TotValSelfCsmpNom("", 5518592L), StoNomCurStoNom("", 4811520L), StoNomStoNom("", 4811776L), CurValAtcNom("", 5518848L), TotValAtcNom("", 5519104L), CurValDirCsmpNom("", 5519360L), TotValDirCsmpNom("", 5519616L), PvGenPvWhSet("", 8823552L), TotValTotCsmpSet("", 9717504L), TotValSelfCsmpSet("", 9717760L), TotValDirCsmpSet("", 9718016L), BatChrgBatChrgSet("", 8998144L), BatDschBatDschSet("", 8998400L), OperationGfdiSwStt("", 4286464L), OperationRstrLokStt("", 4286720L), NameplateCmpGriMonSwRev("", 9539840L), NameplateCmpGriMonHwRev("", 9540096L), NameplateCmpGriMonRev("", 9540352L), NameplateCmpGriMonSwUpdRev("", 9540608L), NameplateCmpGriMonSerNum("", 11636992L), NameplateCmpGriMonSusyId("", 11637248L), NameplateCmpGriMonTyp("", 9540864L), USB1TotMem("", 4989440L), USB2TotMem("", 4989696L), CmpBMSOpMod("", 9003008L), CmpBMSBatChaMinW("", 9003264L), CmpBMSBatChaMaxW("", 9003520L), CmpBMSBatDschMinW("", 9003776L), CmpBMSBatDschMaxW("", 9004032L), CmpBMSGridWSpt("", 9004288L), OperationBatTmpHealth("Operation.Bat.TmpHealth", 4279808L), BatConvWMaxCha("", 9007104L), BatConvWMinCha("", 9007360L), BatConvWMaxDsch("", 9007616L), BatConvWMinDsch("", 9007872L), CmpBMSActlCapacDet("", 9004544L), TotValSelfSup("", 5520640L), CurValSelfSup("CurVal.SelfSup", 5520896L), BatDschActBatDsch("", 4812032L), InverterRplDetNrwBndSprtGain("", 8627456L), InverterRplDetNrwBndSprtDmp("", 8627712L), InverterRplDetNrwBndSprtHz("", 8627968L), InverterRplDetBrdBndSprtGain("", 8628224L), InverterRplDetBrdBndSprtHz("", 8628480L), MeteringGridMsTotkWhOutOfs("Metering.GridMs.TotkWhOutOfs", 10893824L), MeteringGridMsTotkWhInOfs("Metering.GridMs.TotkWhInOfs", 10894080L), GridGuardCntryAidStt("GridGuard.Cntry.Aid.Stt", 8889600L), InverterDynDsconModCfgCrvNum("Inverter.DynDsconModCfg.CrvNum", 9589248L), NameplateARtg("Nameplate.ARtg", 8529152L), InverterVArModCfgPFCtlWCfgPFExtPFStr("", 9598208L), InverterVArModCfgPFCtlWCfgPFExtPFStop("", 9598464L), EpsMsVol("", 4638208L), EpsMsAmp("", 4638464L), EpsMsWatt("", 4638720L), EpsMsWhOut("", 4638976L), OperationEpsMod("Operation.EpsMod", 8830976L), OperationEpsActTm("Operation.EpsActTm", 8831232L), OperationEpsInaTm("", 8831488L), SwCmpCmpComBltSwRev("", 8625152L), SwCmpCmpWebSrvSwRev("", 8625408L), InverterCtlComCfgWCtlComCtlComMssMod("", 9627136L), InverterCtlComCfgWCtlComTmsOut("", 9627392L), InverterCtlComCfgWCtlComFlbWNom("", 9627648L), InverterCtlComCfgVArCtlComCtlComMssMod("", 9627904L), InverterCtlComCfgVArCtlComTmsOut("", 9628160L), InverterCtlComCfgVArCtlComFlbVArNom("", 9628416L), InverterCtlComCfgPFCtlComCtlComMssMod("", 9628672L), InverterCtlComCfgPFCtlComTmsOut("", 9628928L), InverterCtlComCfgPFCtlComFlbPF("", 9629184L), InverterCtlComCfgPFCtlComFlbPFExt("", 9629440L), OperationDmdWCtl("", 5383936L), OperationDmdVArCtl("", 5384192L), OperationDmdPFCtl("", 5384448L), OperationDmdPFExtCtl("", 5384704L),UnknownCode("UnknownCode",-1);

		private String label;
		private long code;

		Register(String label,long code) {
			this.label = label;
			this.code = code;
		}

		/**
		 * Private, but handleCommand can still call it because the enum is nested in the same
		 * top-level class. It supplies the first register of each query range.
		 */
		private long getCode() {
			return this.code;
		}

		/**
		 * Passes the dotted label to Localization.translate; the text returned for a given
		 * language is decided there.
		 */
		String localize(final String language){
			return Localization.translate(label, language);
		}

		/**
		 * Scans every constant in declaration order, so each lookup costs one pass over the enum,
		 * and if two constants shared a code the one declared first would win. A code with no
		 * entry gives UnknownCode rather than null, which lets handleCommand switch on the result
		 * without a null check.
		 */
		static Register fromCode(final long code) {
			for(Register e: values()) {
				if(e.code == code) {
					return e;
				}
			}
			return UnknownCode;
		}
	}

	/**
	 * Only hands the connection to the superclass; no traffic happens until connect() is called.
	 */
	InverterSession(AbstractConnection device)
	{
		super( device );
	}

	@Override
	void connect()
	{
		rootAddress = device.getRootAddress();
		loginKey = Localization.lookup(device.getConfig().getLanguage());
		// Discovery has to come first. It fills ownAddress, rootAddress and the inverter list,
		// which the signal read, the logon broadcast and every later request all depend on.
		discoverDevices();
		readBluetoothSignals();
		// sendLogon returns false only when a matching reply carries a non-zero result byte. That
		// case is logged with the access level and raised as a SolarException carrying the key
		// os_login_failed.
		if(!sendLogon()){
			final String message1 = String.format("Logon failed. %s password incorrect.", device.getConfig().getAccessLevel() == ConnectionConfig.AccessLevel.User ? "User" : "Installer");
			device.getLog().error(message1);
			throw new SolarException("os_login_failed");
		}
		// The clock is sent only after a successful logon, and only when the configuration asks
		// for it.
		if(device.getConfig().isSetTime()){
			setInverterTime();
		}
	}

	@Override
	void disconnect()
	{
		// Broadcasts a logoff and returns without waiting, because logoffInverters only sends.
		logoffInverters();
	}

	private void discoverDevices()
	{
		// The serial number read here is what writeCommandHeader writes into every later request.
		serialNumber = device.getSerialNumber();
		device.getLog().info("Sunmeter Temp Serial no.: " + serialNumber );
		// In multi-inverter mode an opening frame of type 0x0201 is sent to the address
		// 01:00:00:00:00:00, carrying the text "ver" followed by CR LF. It gets no trailer, so the
		// crc that writeByte accumulates for it is never sent; writeLength alone completes the
		// frame.
		if(device.getConfig().isMultiInverter()) {
			beginPacket( 0x0201 , new byte[]{ 0x01,0x00 , 0x00 , 0x00, 0x00, 0x00 } );
			writeByte((byte)'v');
			writeByte((byte)'e');
			writeByte((byte)'r');
			writeByte((byte)'\r');
			writeByte((byte)'\n');
			writeLength();
			device.send();
		}

		// Both modes wait for a type-2 frame from the root device. Byte 22 of that frame, counted
		// from the start of the raw frame, is the network id, which is reused in the next request
		// and when building InverterData.
		ByteBuffer packet = receive( rootAddress , (short)2 );
		final byte networkId = packet.get( 22 );
		device.getLog().info( String.format( "SMA network id: %02X" , networkId ));
		// A type-2 frame sent back to the root carries the network id between fixed words. The
		// answer is awaited as a type-10 frame.
		beginPacket( 2 , rootAddress );
		writeLong(                       0x700400l );
		writeByte( networkId );
		writeLong(               0x00000000l );
		writeLong(               0x00000001l );
		writeLength();
		device.send();

		// In multi-inverter mode, a type-10 frame whose byte 24 is 2 names a different root, and
		// its bytes 18 to 23 become rootAddress for every later receive from the root. Log lines
		// print addresses from byte 5 down to byte 0.
		packet = receive( rootAddress , (short)10 );
		if(device.getConfig().isMultiInverter()) {
			if(packet.get( 24 ) == 2){
				rootAddress = Arrays.copyOfRange(packet.array(), 18, 24);
			}
			device.getLog().debug( String.format( "Root device address: %02X:%02X:%02X:%02X:%02X:%02X" , rootAddress[ 5 ], rootAddress[ 4 ], rootAddress[ 3 ], rootAddress[ 2 ], rootAddress[ 1 ], rootAddress[ 0 ] ));
		}
		// This side's own address is at bytes 25 to 30 of the same frame. It is copied here,
		// before the next beginPacket uses it as the sender.
		ownAddress = Arrays.copyOfRange(packet.array(), 25, 31);
		device.getLog().debug( String.format( "Our address: %02X:%02X:%02X:%02X:%02X:%02X" , ownAddress[ 5 ], ownAddress[ 4 ], ownAddress[ 3 ], ownAddress[ 2 ], ownAddress[ 1 ], ownAddress[ 0 ] ));
		// The type-5 frame that follows lists the devices. In multi mode addDevices parses it; in
		// single mode it is read and not used.
		packet = receive( rootAddress , (short)5 );
		if(device.getConfig().isMultiInverter()) {
			addDevices( networkId, packet );

			// When only one inverter has been found and the network id is above 1, three type-3
			// commands are sent, each acknowledged by a type-4 frame. The code then waits up to 60
			// seconds for the next frame. Each receive has to finish before the next send, because
			// receive is the only thing that consumes replies.
			if(device.getInverters().size() == 1 && networkId > 1) {
				beginPacket( 3 , rootAddress );
				writeShort((short)10);
				writeByte((byte)0xAC);
				writeLength();
				device.send();
				receive( rootAddress , (short)4 );

				beginPacket( 3 , rootAddress );
				writeShort((short)2);
				writeLength();
				device.send();
				receive( rootAddress , (short)4 );

				beginPacket( 3 , rootAddress );
				writeShort( (short)1 );
				writeByte( (byte)1 );
				writeLength();
				device.send();
				receive( rootAddress , (short)4 );
				device.getLog().info("Building network");
				// Command 0xFF makes receive accept the first frame whatever its type or address,
				// so the type is checked here. On 0x1001 a further type-5 frame is read. A type-5
				// frame adds devices, and any type other than 6 leads to a final wait for a type-6
				// frame with cleanup off, which returns null on failure instead of failing.
				packet = receive( rootAddress, (short)0xFF, true, 60, TimeUnit.SECONDS );
				short cmd = packet.getShort(16);
				if(0x1001 == cmd) {
					packet = receive( rootAddress , (short)5 );
					// receive can return null, for example when a header reports a length below
					// 18, so cmd falls back to 0. That skips addDevices and leads to the type-6
					// wait.
					if(packet != null) cmd = packet.getShort(16);
					else               cmd = 0;
				}
				device.getLog().debug( String.format( "Type: 0x%04X" , cmd ));
				if(5 == cmd) addDevices(networkId,packet);
				if(6 != cmd) receive( rootAddress , (short)6 , false );
			}
		} else {
			// Single-inverter mode registers the root alone, with the network id from the type-2
			// frame.
			device.getInverters().add(new InverterData(device.getConfig(), rootAddress, networkId));
		}

		// Broadcast identification query. As in every isPlainPair loop, the frame is rebuilt with
		// a new packetId until neither checksum byte (at position − 3 and − 2) is 0x7E or 0x7D,
		// because writeTrailer writes those bytes without escaping.
		do {
			packetId++;
			beginPacket( 1 , broadcastAddress );
			writeCommandHeader((byte)0x09,(byte)0xA0,(short)0x0000, (short)0xFFFF,-1);
			writeLong( 0x00000200l );
			writeLong( 0x00000000l );
			writeLong( 0x00000000l );
			writeTrailer();
			writeLength();
		} while (!isPlainPair(device.getByte(device.getPosition() - 3), device.getByte(device.getPosition() - 2)));
		device.send();

		// One reply is expected per known inverter. Checksum errors here are severe, so
		// verifyChecksum passes them to device.fail. Each reply's status code and serial are read
		// from offsets 55 and 57 of the unescaped reply.
		for(int i=0; i < device.getInverters().size(); i++) {
			packet = receive( broadcastAddress , (short)1 );
			verifyChecksum(packet, true);

			// The inverter is identified from the raw frame's source address at offset 4. A reply
			// from an unknown address is only logged and still counts as one of the expected
			// replies.
			InverterData inverter = device.findInverter(lastResponse, 4);
			if(inverter != null){
				inverter.setDeviceStatusCode(packet.getShort(55));
				inverter.setSerialNumber((long) packet.getInt(57));
				device.getLog().debug( String.format( "SUSyID: %d - Serial Number: %d" ,  inverter.getDeviceStatusCode() , inverter.getSerialNumber() ));
			} else {
				device.getLog().warn(String.format("Unexpected response from %02X:%02X:%02X:%02X:%02X:%02X -> ", lastResponse[9], lastResponse[8], lastResponse[7], lastResponse[6], lastResponse[5], lastResponse[4]));
			}
		}
		// Discovery closes with a broadcast logoff before connect() goes on to the signal read and
		// the logon.
		logoffInverters();
	}

	/**
	 * Parses a device-list frame: starting at offset 18 it reads 8-byte entries, each six address
	 * bytes followed by a two-byte kind, while an entry still fits within the frame length read
	 * from offset 1. Example: a length of 34 gives entries at 18 and 26, since 26 ≤ 34 − 8 but 34
	 * does not. Devices are numbered by the size of the inverter list at the time they are read.
	 */
	private void addDevices(final byte controlAddress,final ByteBuffer packet){
		final int end = packet.getShort(1);

		for( int b=18; b <= (end - 8) ; b+=8){
			final String addr;
			final StringBuilder message = new StringBuilder();

			addr = String.format( "", packet.get(b+5), packet.get(b+4), packet.get(b+3), packet.get(b+2), packet.get(b+1), packet.get(b+0));
			message.append( String.format( "Device %d: %s -> " , device.getInverters().size() , addr));
			// Kind 0x0101 adds an InverterData built from the packet, the entry offset and the
			// network id. An entry equal to ownAddress is this side's own device, and anything
			// else is only logged.
			if(packet.getShort(b+6) == 0x0101) {
				message.append("Inverter");
				device.getInverters().add( new InverterData( device.getConfig(), packet, b, controlAddress, addr ) );
			} else if(Arrays.equals(ownAddress,Arrays.copyOfRange(packet.array(), b, b + 6))){
				message.append("Our Bluetooth Address");
			} else {
				message.append("Another Device");
			}
			device.getLog().info(message.toString());
		}
	}

	/**
	 * For each inverter, sends a type-3 frame with the bytes 05 00 to its header address and waits
	 * for a type-4 reply from that same address.
	 */
	private void readBluetoothSignals()
	{
		device.forEachInverter(new com.workplacesystems.utilsj.collections.IterativeCallback<InverterData, Void>() {
			@Override
			protected void visit(final InverterData b) {
				beginPacket(3, b.getHeader());
				writeByte((byte) 0x05);
				writeByte((byte) 0x00);
				writeLength();
				device.send();
				ByteBuffer s = receive(b.getHeader(), (short) 4);
				// Byte 22 of the reply is scaled from the range 0–255 to 0–100 and stored through
				// setTemperature. Example: 0xC0 = 192 gives 192 × 100 / 255 ≈ 75.29.
				b.setTemperature((s.get(22) & 0xFF) * 100.0f / 255.0f);
				device.getLog().info(String.format("Bluetooth Signal for %02X:%02X:%02X:%02X:%02X:%02X -> %.2f%%",
						b.getHeader()[5], b.getHeader()[4], b.getHeader()[3], b.getHeader()[2], b.getHeader()[1], b.getHeader()[0], b.getTemperature()));
			}
		});
	}

	private boolean sendLogon()
	{
		final ConnectionConfig.AccessLevel level = device.getConfig().getAccessLevel();
		// The password field is exactly 12 chars, so the configured password may be at most 12
		// characters long. Each password character is shifted up by the access level's key and the
		// remaining places are filled with the key itself. Example: with key k and password "ab",
		// pwd is 'a'+k, 'b'+k and then ten copies of k. A null password sends twelve copies of the
		// key.
		char[] pwd =new char[12];
		ByteBuffer packet;

		device.getLog().debug("logon to inverters" );
		char key = level.getPasswordKey();
		final String password = device.getConfig().getPassword();

		int i = 0;
		if(password != null) {
			for(;i<password.length();i++) {
				pwd[i] = (char)(password.charAt(i) + key);
			}
		}
		for(;i<pwd.length;i++) {
			pwd[i] = key;
		}

		// The send time in whole seconds is part of the request. It is captured inside the loop,
		// so every rebuilt frame carries the time that the reply is later matched against.
		Date time;
		do {
			packetId++;
			time = device.getCalendar().getTime();
			beginPacket(1,broadcastAddress);
			// Logon frame: command code 0x0100, then a fixed word, the access level's code,
			// another fixed word, the send time in seconds, a zero word and the 12 encoded
			// password characters.
			writeCommandHeader( (byte)0x0E, (byte)0xA0, (short)0x0100 , (short)0xFFFF, -1 );
			writeLong( 0xFFFD040Cl );
			writeLong( level.getCode() );
			writeLong(0x0384l);
			writeLong(time.getTime() / 1000l);
			writeLong(0x0l);
			writeChars(pwd,pwd.length);
			writeTrailer();
			writeLength();
		}
		while(!isPlainPair(device.getByte( device.getPosition() - 3 ), device.getByte( device.getPosition() - 2 ) ));
		device.send();

		// Reads one reply per inverter in each pass and repeats whole passes until a matching
		// reply from a known inverter sets connected. Replies that do not match are logged, and
		// reading goes on.
		boolean connected = false;
		do {
			for(int lvc=0; lvc < device.getInverters().size(); lvc++) {
				packet = receive( broadcastAddress , (short)0x01 );
				verifyChecksum(packet, true);

				// Bit 15 of the echoed id is cleared so it can be compared with packetId, which
				// writeCommandHeader sent with that bit set.
				final int id = packet.getShort(27) & 0x7FFF;

				// A reply matches when its id equals packetId and the int at offset 41 equals the
				// seconds sent in the request. The matching inverter's status code and serial are
				// then taken from offsets 15 and 17.
				if(packetId == id && packet.getInt(41) == (time.getTime() / 1000l)){
					final InverterData inverter = device.findInverter(lastResponse, 4);
					if(inverter != null){
						inverter.setDeviceStatusCode(packet.getShort(15));
						inverter.setSerialNumber((long) packet.getInt(17));
						connected = true;
						// A non-zero result byte at offset 24 ends the logon with false at once,
						// and replies from any remaining inverters are not read.
						if( packet.get(24) != 0) {
							return false;
						}
					} else {
						device.getLog().warn(String.format("Unexpected response from %02X:%02X:%02X:%02X:%02X:%02X -> ", lastResponse[9], lastResponse[8], lastResponse[7], lastResponse[6], lastResponse[5], lastResponse[4]));
					}
				} else {
					device.getLog().warn( "Unexpected response from inverter. Retrying..." );
				}
			}
		} while(!connected);
		return true;
	}

	/**
	 * Broadcasts the logoff command and does not wait for replies. The frame goes through the same
	 * rebuild loop, so its checksum bytes contain neither 0x7E nor 0x7D.
	 */
	private void logoffInverters(){
		device.getLog().debug( "logoff inverters" );
		do {
			packetId++;
			beginPacket(1,broadcastAddress);
			writeCommandHeader( (byte)0x08, (byte)0xA0, (short)0x0300 , (short)0xFFFF, -1 );
			writeLong( -196338L );
			writeLong( -1L );
			writeTrailer();
			writeLength();
		}
		while(!isPlainPair( device.getByte( device.getPosition() - 3 ), device.getByte( device.getPosition() - 2 ) ));
		device.send();
	}

	/**
	 * Sends the current clock to the root device only, not as a broadcast, and reads no reply. The
	 * same seconds value is written three times, followed by the time zone offset and two words of
	 * 1.
	 */
	private void setInverterTime() {
		device.getLog().debug("set inverter time" );
		final TimeZone tz = TimeZone.getDefault();
		final Date d = device.getCalendar().getTime();

		// The offset is the default zone's offset at this instant, in seconds, so daylight saving
		// is included. Example: a zone at UTC+10 gives 36000.
		final long timezoneOffset = tz.getOffset(d.getTime()) / 1000;
		device.getLog().debug( String.format( "Our Time: %s" , d ));
		device.getLog().debug( String.format( "Our timezone offset: %ds" , timezoneOffset ));

		do {
			packetId++;
			beginPacket(1,rootAddress);
			writeCommandHeader( (byte)0x10, (byte)0xA0, (short)0x0000 , (short)0xFFFF, -1 );
			writeLong( -268434934L );
			writeLong( 0x00236D00l );
			writeLong( 0x00236D00l );
			writeLong( 0x00236D00l );
			writeLong( d.getTime() / 1000l );
			writeLong( d.getTime() / 1000l );
			writeLong( d.getTime() / 1000l );
			writeLong( timezoneOffset );
			writeLong( 0x1l );
			writeLong( 0x1l );
			writeTrailer();
			writeLength();
		}
		while(!isPlainPair(device.getByte( device.getPosition() - 3 ), device.getByte( device.getPosition() - 2 ) ));
		device.send();
	}

	/**
	 * Maps the flag to a query, broadcasts it, and parses one matching reply per inverter. Flags
	 * without a case return false. A checksum failure on any reply returns false at once, so later
	 * inverters are not read.
	 */
	@Override
	protected boolean handleCommand(final InverterData.DataFlag flag, final Object... args)
	{
		boolean b = true;

		device.getLog().debug( String.format( "Get inverter data %s" , flag.name() ));

		// command, register and last register of the requested range
		final long params[] = new long[3];
		// params holds the command word, the first register code and the last register code of a
		// range. The last code always ends in the low byte 0xFF, so every element index of the
		// last register falls inside the range.
		switch( flag ){
			case EnergyProduction:
				params[0] =	0x54000200L;
				params[1] =	Register.MeteringTotWhOut.getCode();
				params[2] =	0x002622FFL;
				break;
			// Example: DcMsWatt_1 is 0x251E00 and the range ends at 0x251EFF, so the query covers
			// indexes 0x00 to 0xFF of that single register.
			case SpotDCPower:
				params[0] =	0x53800200L;
				params[1] =	Register.DcMsWatt_1.getCode();
				params[2] =	0x00251EFFL;
				break;
			case SpotDCVoltage:
				params[0] =	0x53800200L;
				params[1] =	Register.DcMsVol_1.getCode();
				params[2] =	0x004521FFL;
				break;
			case SpotACPower:
				params[0] =	0x51000200L;
				params[1] =	Register.GridMsWphsA.getCode();
				params[2] =	0x004642FFL;
				break;
			case SpotACVoltage:
				params[0] =	0x51000200L;
				params[1] =	Register.GridMsPhVphsA.getCode();
				params[2] =	0x004655FFL;
				break;
			case SpotGridFrequency:
				params[0] =	0x51000200L;
				params[1] =	Register.GridMsHz.getCode();
				params[2] =	0x004657FFL;
				break;
			case MaxACPower:
				params[0] =	0x51000200L;
				params[1] =	Register.OperationHealthSttOk.getCode();
				params[2] =	0x004120FFL;
				break;
			case MaxACPower2:
				params[0] =	0x51000200L;
				params[1] =	Register.InverterWLim.getCode();
				params[2] =	0x00832AFFL;
				break;
			case SpotACTotalPower:
				params[0] =	0x51000200L;
				params[1] =	Register.GridMsTotW.getCode();
				params[2] =	0x00263FFFL;
				break;
			case TypeLabel:
				params[0] =	0x58000200L;
				params[1] =	Register.NameplateLocation.getCode();
				params[2] =	0x008220FFL;
				break;
			case SoftwareVersion:
				params[0] =	0x58000200L;
				params[1] =	Register.NameplatePkgRev.getCode();
				params[2] =	0x008234FFL;
				break;
			case DeviceStatus:
				params[0] =	0x51800200L;
				params[1] =	Register.OperationHealth.getCode();
				params[2] =	0x002148FFL;
				break;
			case GridRelayStatus:
				params[0] =	0x51800200L;
				params[1] =	Register.OperationGriSwStt.getCode();
				params[2] =	0x004164FFL;
				break;
			case OperationTime:
				params[0] =	0x54000200L;
				params[1] =	Register.MeteringTotOpTms.getCode();
				params[2] =	0x00462FFFL;
				break;
			case BatteryChargeStatus:
				params[0] =	0x51000200L;
				params[1] =	Register.BatChaStt.getCode();
				params[2] =	0x00295AFFL;
				break;
			case BatteryInfo:
				params[0] =	0x51000200L;
				params[1] =	Register.BatDiagCapacThrpCnt.getCode();
				params[2] =	0x00495DFFL;
				break;
			case InverterTemperature:
				params[0] =	0x52000200L;
				params[1] =	Register.CoolsysTmpNom.getCode();
				params[2] =	0x002377FFL;
				break;

// Archive data extraction
			case DayArchiveData:
				// Archive flags skip the query below. With at least two arguments, args[0] and
				// args[1] must be GregorianCalendar instances and bound the fetch. With fewer, the
				// connection's own archive reader runs instead. Either way the method returns
				// true.
				if(args.length > 1) {
					fetchDaily( (GregorianCalendar)args[0], (GregorianCalendar)args[1] );
				} else {
					device.readDayArchive();
				}
				return true;
			case MonthArchiveData:
				if(args.length > 1){
					fetchMonthly((GregorianCalendar) args[0], (GregorianCalendar) args[1]);
				} else {
					device.readMonthArchive();
				}
				return true;
			case EventMonthData:
				if(args.length > 1){
					fetchYearly((GregorianCalendar) args[0], (GregorianCalendar) args[1]);
				} else {
					device.readEventData();
				}
				return true;
			default:
				return false;
		}

		// The query is broadcast with the chosen command word and register range. The isPlainPair
		// loop keeps its checksum free of 0x7E and 0x7D.
		do {
			packetId++;
			beginPacket( 1 , broadcastAddress );
			writeCommandHeader((byte)0x09,(byte)0xA0,(short)0x0000, (short)0xFFFF,-1);
			writeLong( params[0] );
			writeLong( params[1] );
			writeLong( params[2] );
			writeTrailer();
			writeLength();
		}
		while(!isPlainPair( device.getByte( device.getPosition() - 3 ), device.getByte( device.getPosition() - 2 ) ));
		device.send();

		// record size is taken from the first record and kept for all inverters
		int stride = 0;
		// For each expected inverter, replies are read until one from a known inverter with the
		// current packet id has been parsed. A reply with another id is logged and skipped, and a
		// reply from an unknown inverter is dropped without a log line; both leave blocks at 0.
		for(int lvc=0; lvc < device.getInverters().size(); lvc++) {
			int blocks = 0;
			while(blocks == 0){
				final ByteBuffer responseBuffer = receive(broadcastAddress, (short) 1);
				// This check is not severe: verifyChecksum fails hard only under strict checking,
				// and otherwise this method simply returns false.
				if(!verifyChecksum(responseBuffer, false)) return false;

				final int id = responseBuffer.getShort(27) & 0x7FFF;
				if(packetId == id) {
					// The inverter is found by the status code and serial at offsets 15 and 17,
					// the positions where writeCommandHeader puts a request's source fields.
					final InverterData inverter = device.findInverterById(responseBuffer.getShort(15), responseBuffer.getInt(17));
					if(inverter != null){
						inverter.addFlag( flag );
						long value = 0l;
						long totalValue = 0l;
						// Records start at offset 41 and run up to the three trailer bytes (two
						// checksum bytes and 0x7E). Example: a 100-byte reply with 28-byte records
						// holds two records, at 41 and 69, because the next start, 97, is not
						// below 97. stride is 0 only until the first record's case sets it, and
						// every case sets it, so the loop always moves forward.
						for(int p=41; p < (responseBuffer.position()-3); p+=stride) {
							// Each record word splits into the register code (bits 8 to 23), the
							// element index (the low byte) and a type byte (the top byte). The
							// next four bytes hold the record time in seconds.
							final long l = responseBuffer.getInt(p);
							final Register register = Register.fromCode(l & 0xFFFF00l);
							final long idx = (l & 0x000000FF);
							final char s = (char) (l >> 24);
							// Record times are signed 32-bit seconds, multiplied by a long 1000 so
							// the product cannot overflow an int.
							final Date date = new Date(responseBuffer.getInt(p+4) * 1000l);
							// The four counter registers hold a 64-bit total at p+8, where −1 and
							// Long.MIN_VALUE become 0. Other records read a 32-bit value unless
							// the type byte is 0x10 or 0x08. A read of 0x80000000 or 0xFFFFFFFF
							// sign-extends to −2147483648 or −1 and becomes 0. value and
							// totalValue live outside the loop, so a record that reads neither
							// keeps the previous record's number.
							if(register == Register.MeteringDyWhOut
								|| register == Register.MeteringTotWhOut
								|| register == Register.MeteringTotFeedTms
								|| register == Register.MeteringTotOpTms){
								totalValue = responseBuffer.getLong(p+8);
								if((totalValue == Long.MIN_VALUE) || (totalValue == -1l)) totalValue = 0l;
							} else if(s != 0x10 && s != 0x08) {
								value = responseBuffer.getInt(p+8);
								if((value == 0x80000000l) || (value == 0xFFFFFFFFl) || (value == -2147483648l) || (value == Long.MIN_VALUE) || (value == -1l)) value = 0l;
							}
							switch( register ){
								// DC records use the index minus one as the slot, so element 1
								// fills slot 0 and element 2 fills slot 1. A 28-byte stride fits
								// the 4-byte word, the 4-byte time and the value fields that
								// follow.
								case DcMsWatt:
								case DcMsWatt_1:
									if(stride == 0) stride = 28;
									inverter.setDcPower( value, (int)( idx - 1l ) );
									device.getLog().debug( String.format( "" , "" , idx - 1l , value , date ));
									break;
								case DcMsVol:
								case DcMsVol_1:
									if(stride == 0) stride = 28;
									inverter.setDcVoltage(value, (int) (idx - 1l));
									device.getLog().debug(String.format("", "", idx - 1l, UnitConverter.toVolts(value), date));
									break;
								case DcMsAmp:
								case DcMsAmp_1:
									if(stride == 0) stride = 28;
									inverter.setDcCurrent(value, (int) (idx - 1l));
									device.getLog().debug( String.format( "" , "" , idx - 1l, UnitConverter.toAmps( value ), date ));
									break;
								// The total AC power record also sets the inverter's timestamp to
								// the record time.
								case GridMsTotW:
									if(stride == 0) stride = 28;
									inverter.setTimestamp(date);
									inverter.setTotalAcPower(value);
									device.getLog().debug( String.format( "" , "TotalPac" , value , date ));
									break;
								case GridMsWphsA:
									if(stride == 0) stride = 28;
									inverter.setAcPower(value, 0);
									device.getLog().debug( String.format( "" , "" , value , date ));
									break;
								case GridMsAphsA_1:
								case GridMsAphsA:
									if(stride == 0) stride = 28;
									inverter.setAcCurrent(value, 0);

									device.getLog().debug( String.format( "" , "" , UnitConverter.toAmps( value ) , date ));
									break;
								case GridMsWphsB:
									if(stride == 0) stride = 28;
									inverter.setAcPower(value, 1);
									device.getLog().debug( String.format( "" , "" , value , date ));
									break;
								case GridMsAphsB_1:
								case GridMsAphsB:
									if(stride == 0) stride = 28;
									inverter.setAcCurrent(value, 1);
									device.getLog().debug( String.format( "" , "" , UnitConverter.toAmps( value ), date ));
									break;
								case GridMsWphsC:
									if(stride == 0) stride = 28;
									inverter.setAcPower(value, 2);
									device.getLog().debug( String.format( "" , "" , value , date ));
									break;
								case GridMsAphsC_1:
								case GridMsAphsC:
									if(stride == 0) stride = 28;
									inverter.setAcCurrent(value, 2);
									device.getLog().debug(String.format("", "", UnitConverter.toAmps(value), date));
									break;
								case GridMsPhVphsA:
									if(stride == 0) stride = 28;
									inverter.setAcVoltage(value, 0);
									device.getLog().debug( String.format( "" , "" , UnitConverter.toVolts( value ), date ));
									break;
								case GridMsPhVphsB:
									if(stride == 0) stride = 28;
									inverter.setAcVoltage(value, 1);
									device.getLog().debug( String.format( "" , "" , UnitConverter.toVolts( value ), date ));
									break;
								case GridMsPhVphsC:
									if(stride == 0) stride = 28;
									inverter.setAcVoltage(value, 2);
									device.getLog().debug( String.format( "" , "" , UnitConverter.toVolts( value ), date ));
									break;
								case GridMsHz:
									if(stride == 0) stride = 28;
									inverter.setTotalEnergy( value );
									device.getLog().debug( String.format( "" , "GridFreq" , UnitConverter.toHertz( value ) , date ));
									break;
								// Counter records use a 16-byte stride: a 4-byte word, a 4-byte
								// time and an 8-byte total.
								case MeteringDyWhOut:
									if(stride == 0) stride = 16;
									inverter.setLastSeen(date);
									inverter.setGridVoltage(totalValue);
									device.getLog().debug( String.format( "" , "EToday" , totalValue / 1000.0 , date ));
									break;
								case MeteringTotWhOut:
									if(stride == 0) stride = 16;
									inverter.setGridPower(totalValue);
									device.getLog().debug( String.format( "" , "ETotal" , totalValue / 1000.0 , date ));
									break;
								case MeteringTotOpTms:
									if(stride == 0) stride = 16;
									inverter.setErrorCode(totalValue);
									device.getLog().debug( String.format( "" , "OperationTime" , totalValue / 3600.0 , date ));
									break;
								case MeteringTotFeedTms:
									if(stride == 0) stride = 16;
									inverter.setInfoCode(totalValue);
									device.getLog().debug( String.format( "" , "FeedInTime" , totalValue / 3600.0 , date ));
									break;
								// These three cases write slots 0, 1 and 2 through setPhaseValue,
								// using the 32-bit value of each record.
								case OperationHealthSttOk:
									if(stride == 0) stride = 28;
									inverter.setPhaseValue(value, 0);
									device.getLog().debug( String.format( "" , "Pmax1" , value, date ));
									break;
								case OperationHealthSttWrn:
									if(stride == 0) stride = 28;
									inverter.setPhaseValue(value, 1);
									device.getLog().debug( String.format( "" , "Pmax2" , value, date ));
									break;
								case OperationHealthSttAlm:
									if(stride == 0) stride = 28;
									inverter.setPhaseValue(value, 2);
									device.getLog().debug( String.format( "" , "Pmax3" , value, date ));
									break;

								// Text records use a 40-byte stride. The 32 bytes from p+8 are
								// decoded with the platform's default charset and trimmed to give
								// the type label, and the record time is stored as the install
								// date.
								case NameplateLocation:
									if(stride == 0) stride = 40;
									inverter.setInstallDate(date);
									inverter.setTypeLabel(new String(Arrays.copyOfRange(responseBuffer.array(), p+8, p+40)).trim());
									device.getLog().debug( String.format( "" , "DeviceName" , inverter.getTypeLabel(), date ));
									break;
								// The version comes from bytes p+24 to p+27: a type code, a
								// release number and two build bytes. Each build byte is split
								// into its high and low nibble, and adding '0' gives the character
								// code of a digit when the nibble is 0 to 9; for example, 0x12
								// gives '1' and '2'. A type code from 0 to 5 indexes NEABRS, so 4
								// gives R; larger codes are shown as a number.
								case NameplatePkgRev: {
									if(stride == 0) stride = 40;
									final char type = (char) responseBuffer.get(p+24);
									// release type letter: N, E, A, B, R or S
									final String air = type > 5
										? String.format( "" , (int) type )
										: String.format( "" , "NEABRS".charAt(type) );
									final char release = (char) responseBuffer.get(p+25);
									final char build_minor = (char) responseBuffer.get(p+26);
									final char build_major = (char) responseBuffer.get(p+27);

									inverter.setDeviceName( String.format( "" ,
										((build_major >> 4) & 0x0F) + '0',
										(build_major & 0x0F) + '0',
										((build_minor >> 4) & 0x0F) + '0',
										(build_minor & 0x0F) + '0',
										(int) release, air ));

									device.getLog().debug( String.format( "" , "SWVersion" , inverter.getDeviceName() , date ));
									break;
								}
								// Selection list: up to eight 4-byte slots from p+8 to p+40, each
								// holding a 24-bit value with a flag in its top byte. The scan
								// stops at the value 0xFFFFFE and applies every slot whose flag is
								// 1, so when several are flagged the last one wins. A null from
								// fromCode is stored as it is and only skips the log line.
								case NameplateModel:
									if(stride == 0) stride = 40;
									for(int k=8;k<stride;k+=4){
										final int v = responseBuffer.getInt(p+k) & 0xFFFFFF;
										final char d = (char)( responseBuffer.get( p+k+3 ) & 0xFF );
										if(v == 0x00FFFFFE) break;
										if(d == 1){
											InverterData.InverterModel model = InverterData.InverterModel.fromCode(v);
											inverter.setInverterModel( model );
											if(model != null) {
												device.getLog().debug(String.format("", "Type", model.translate(device.getConfig().getLanguage())));
											}
										}
									}
									break;

								// Same slot scan as the model list; here the flagged value selects
								// the device class, which fetch methods later check to skip
								// battery inverters.
								case NameplateMainModel:
									if(stride == 0) stride = 40;
									for(int k=8;k<stride;k+=4){
										final int v = responseBuffer.getInt(p+k) & 0xFFFFFF;
										final char d = (char)( responseBuffer.get( p+k+3 ) & 0xFF );
										if(v == 0x00FFFFFE) break;
										if(d == 1){
											inverter.setDeviceClass(InverterData.DeviceClass.fromCode( v ));
										}
									}
									device.getLog().debug( String.format( "" , "DeviceClass" , inverter.getDeviceClass() , date ));
									break;

								// Same slot scan; if no slot is flagged, the status set by an
								// earlier query stays in place.
								case OperationHealth:
									if(stride == 0) stride = 40;
									for(int k=8;k<stride;k+=4){
										final int v = responseBuffer.getInt(p+k) & 0xFFFFFF;
										final char d = (char)( responseBuffer.get( p+k+3 ) & 0xFF );
										if(v == 0x00FFFFFE) break;
										if(d == 1){
											inverter.setDeviceStatus(InverterData.StatusCode.fromCode(v));
										}
									}
									device.getLog().debug( String.format( "" , "DeviceStatus" , inverter.getDeviceStatus().getLabel() , date ));
									break;
								// Same slot scan, storing the flagged value as the grid relay
								// status.
								case OperationGriSwStt:
									if(stride == 0) stride = 40;
									for(int k=8;k<stride;k+=4){
										final int v = responseBuffer.getInt(p+k) & 0xFFFFFF;
										final char d = (char)( responseBuffer.get( p+k+3 ) & 0xFF );
										if(v == 0x00FFFFFE) break;
										if(d == 1){
											inverter.setGridRelayStatus(InverterData.StatusCode.fromCode( v ));
										}
									}
									device.getLog().debug( String.format( "" , "GridRelayStatus" , inverter.getGridRelayStatus().getLabel() , date ));
									break;
								// These 28-byte records are copied straight to the inverter
								// without scaling or index handling.
								case BatChaStt:
									if(stride == 0) stride = 28;
									inverter.setOperationTime(value);
									break;
								case BatDiagCapacThrpCnt:
									if(stride == 0) stride = 28;
									inverter.setGridFeedTime(value);
									break;
								case BatDiagTotAhIn:
									if(stride == 0) stride = 28;
									inverter.setBatteryChargeTime(value);
									break;
								case BatDiagTotAhOut:
									if(stride == 0) stride = 28;
									inverter.setSunTime(value);
									break;
								case BatTmpVal:
									if(stride == 0) stride = 28;
									inverter.setEnergyDay(value);
									break;
								case BatVol:
									if(stride == 0) stride = 28;
									inverter.setEnergyMonth(value);
									break;
								case BatAmp:
									if(stride == 0) stride = 28;
									inverter.setEnergyYear(value);
									break;
								case CoolsysTmpNom:
									if(stride == 0) stride = 28;
									inverter.setDerating(value);
									break;
								// An unlisted register is skipped. If it is the first record, it
								// fixes the stride at 12 for the rest of this call.
								default:
									if(stride == 0) stride = 12;
									break;
							}
						}
						// blocks counts parsed replies; one is enough to move on to the next
						// inverter.
						blocks++;
					}
				} else {
					device.getLog().warn(String.format("Packet id mismatch. Expected %d, received %d", packetId, id));
				}
			}
		}
		return b;
	}

	@Override
	protected void fetchDaily(final GregorianCalendar startDate, final GregorianCalendar endDate)
	{
		// define and get valid time interval
		final Date startTime = startDate.getTime();
		final Date endTime = endDate.getTime();

		device.getLog().debug( String.format( "startTime = %s, endTime = %s" , startTime, endTime ));

		device.forEachInverter(new com.workplacesystems.utilsj.collections.IterativeCallback<InverterData, Void>() {
			@Override
			protected void visit(final InverterData b) {
				// Battery inverters are skipped without sending a request and without setting the
				// archive flag.
				if(b.getDeviceClass() == InverterData.DeviceClass.BatteryInverter) return;
				// A copy is made because d may be moved forward with setTime below, and the shared
				// startTime must stay unchanged for the next inverter.
				Date d = new Date(startTime.getTime());
				if(b.getLastSeen() != null) {
					final GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(b.getLastSeen());
					// Field 6 is Calendar.DAY_OF_YEAR, so this steps 64 days back from the
					// last-seen time. Example: last seen on day 69 of the year moves a start on
					// day 1 up to day 5, while a start later than day 5 is kept.
					cal.add(6, -64);
					if (d.before(cal.getTime())){
						d.setTime(cal.getTime().getTime());
					}
				}

				// check if startDay is < endDay
				if(endTime.getTime() < d.getTime()){
					// An empty range still sets DayArchiveData, so the inverter counts as done
					// without any request being sent.
					b.addFlag( InverterData.DataFlag.DayArchiveData );
					return;
				}

				// The request goes to this inverter's header address and names the inverter by its
				// status code and serial. Start and end are sent as seconds.
				do {
					packetId++;
					beginPacket(1,b.getHeader());
					writeCommandHeader( (byte)0x09, (byte)0xE0, (short)0x0000, b.getDeviceStatusCode() ,b.getSerialNumber());
					writeLong( 0x70000200l );
					writeLong( d.getTime() / 1000l );
					writeLong( endTime.getTime() / 1000l );
					writeTrailer();
					writeLength();
				} while(!isPlainPair( device.getByte( device.getPosition() - 3 ), device.getByte( device.getPosition() - 2 ) ));
				device.send();

				// blocks becomes true after the first reply whose packet id matches. Before that,
				// a mismatching reply ends the inner loop and the outer loop reads another reply
				// without resending. Once blocks is set, later frames are not id-checked, and the
				// inner loop follows the remaining-packet count at offset 25 until it reaches 0.
				boolean blocks = false;
				do {
					long lastValue=0l;
					Date lastDate=null;
					short morePackets;
					do {
						final ByteBuffer response = receive(b.getHeader(), (short)0x01);
						// A bad checksum ends this inverter's read quietly, unless strict checking
						// makes verifyChecksum fail; the next inverter is still visited.
						if( !verifyChecksum(response,false) ) return;
						morePackets = response.getShort(25);
						if(!blocks && packetId != (response.getShort(27) & 0x7FFF)){
							device.getLog().error( String.format( "Packet id mismatch. Expected %d, received %d\n" , packetId , response.get( 27 ) ));
							blocks = false;
							morePackets = 0;
						} else {
							b.addFlag( InverterData.DataFlag.DayArchiveData );
							// Records are 12 bytes: a 4-byte time in seconds and an 8-byte running
							// total in Wh, where −1 is read as 0. A record is stored only when the
							// previous total is non-zero, so the first record of each reply
							// sequence and any record after a zero total serve only as a baseline.
							for(int p=41; p < (response.position()-3); p+=12){
								final Date date = new Date(response.getInt(p) * 1000l);
								long totalWh = response.getLong(p + 4);
								if(totalWh == -1l) totalWh = 0l;
								if(lastValue != 0l && lastDate != null){
									if(date.getTime() == lastDate.getTime()){
										device.getLog().error( String.format( "Duplicate date/time %s, previous %dWh, this %dWh\n" , date , lastValue , totalWh ));
									} else {
										// timeslot is how many intervals of this length fit in an
										// hour, so the delta times timeslot is the average power
										// over the interval. Example: records 300000 ms apart give
										// 12, and totals of 10000 then 10050 Wh give 50 × 12 = 600
										// W. Intervals longer than an hour give 0 by integer
										// division.
										final long timeslot = 3600000l / (date.getTime() - lastDate.getTime());
										final long wh = totalWh - lastValue;
										b.putDayArchive(date, totalWh, wh * timeslot);
									}
								}
								// lastValue and lastDate advance on every record, including
								// duplicate and skipped ones, so each delta is measured from the
								// record just before it.
								lastValue = totalWh;
								lastDate = date;
							}
							blocks = true;
						}
					} while( morePackets > 0 );
				} while( !blocks );
			}
		});
	}

	@Override
	protected void fetchMonthly(final GregorianCalendar startDate, final GregorianCalendar endDate)
	{
		// define and get valid time interval
		final Date startTime = startDate.getTime();
		final Date endTime = endDate.getTime();

		device.getLog().debug(String.format("startTime = %s, endTime = %s", startTime, endTime));

		device.forEachInverter(new com.workplacesystems.utilsj.collections.IterativeCallback<InverterData, Void>() {
			@Override
			protected void visit(final InverterData b) {

				// Battery inverters are skipped. Unlike fetchDaily, the start is not moved by the
				// last-seen time, so d can refer to startTime without a copy.
				if (b.getDeviceClass() == InverterData.DeviceClass.BatteryInverter) return;
				Date d = startTime;
				if (endTime.getTime() < d.getTime()){
					b.addFlag(InverterData.DataFlag.MonthArchiveData);
					return;
				}

				do {
					packetId++;
					beginPacket(1, b.getHeader());
					writeCommandHeader((byte) 0x09, (byte) 0xE0, (short) 0x0000, b.getDeviceStatusCode(), b.getSerialNumber());
					writeLong(0x70200200l);
					writeLong(d.getTime() / 1000l);
					writeLong(endTime.getTime() / 1000l);
					writeTrailer();
					writeLength();
				} while (!isPlainPair(device.getByte(device.getPosition() - 3), device.getByte(device.getPosition() - 2)));
				device.send();

				// Same reply handling as fetchDaily: blocks is set by the first reply with a
				// matching id, and the remaining-packet count at offset 25 drives the inner loop.
				boolean blocks = false;
				do {
					// −1 marks "no previous total". list collects the dates whose total went
					// backwards; they are filled in once a valid total arrives.
					long lastValue = -1l;
					List<Date> list = new ArrayList<>();
					short morePackets;
					do {
						final ByteBuffer response = receive(b.getHeader(), (short) 0x01);
						if (!verifyChecksum(response, false)) return;
						morePackets = response.getShort(25);
						// The id check only applies until the first matching reply; after that,
						// continuation frames are accepted as they come.
						if (!blocks && packetId != (response.getShort(27) & 0x7FFF)) {
							device.getLog().error(String.format("Packet id mismatch. Expected %d, received %d\n", packetId, response.get(27)));
							blocks = false;
							morePackets = 0;
						} else {
							b.addFlag(InverterData.DataFlag.MonthArchiveData);
							for (int p = 41; p < (response.position() - 3); p += 12) {
								// Each record time is moved back by 1 ms, so a stamp that falls
								// exactly on a day boundary is filed under the preceding day.
								final Date date = new Date(response.getInt(p) * 1000l -1l );
								long totalWh = response.getLong(p + 4);
								// A total of −1 copies the previous total. A total below the
								// previous one, or below 0 when there is none yet, is logged, its
								// date is queued and the previous total is carried, so the next
								// valid delta spans the whole gap.
								if (totalWh == -1l) {
									totalWh = lastValue;
								} else if(totalWh < Math.max(0l, lastValue)){
									device.getLog().error(String.format("Invalid totalWh for date/time %s, previous %dWh, hex of this 0x%04X\n", date, lastValue, totalWh));
									list.add(date);
									totalWh = lastValue;
								} else if (lastValue != -1l) {
									final long wh = totalWh - lastValue;
									// With no queued dates the day's delta is stored directly.
									// Otherwise, if spreading is on, the delta is split evenly
									// over the queued dates plus this one, newest first, with a
									// running total that steps down. Example: two queued dates, a
									// delta of 300 and a total of 9000 give three dates at 100
									// each, with totals 9000, 8900 and 8800. With spreading off,
									// neither the queued dates nor this day are stored.
									if (list.isEmpty()) {
										b.putMonthArchive(date, totalWh, wh);
									} else {
										if(device.getConfig().isSpreadArchiveGaps()) {
											list.add(date); // include the last date
											Collections.reverse(list);
											// This is integer division: 301 Wh over 3 dates gives
											// 100 each, and the spare 1 Wh is not stored.
											final long wdiff = wh / list.size();
											long p_wh = totalWh;
											for (final Date date1 : list) {
												b.putMonthArchive(date1, p_wh, wdiff);
												p_wh -= wdiff;
											}
										}
										// The queue is emptied whether or not the gap was spread.
										list = new ArrayList<>();
									}
								}
								// lastValue always takes the record's adjusted total, so after a
								// gap or a −1 the last valid total is carried forward.
								lastValue = totalWh;
							}
							blocks = true;
						}
					} while (morePackets > 0);
				} while (!blocks);
			}
		});
	}

	/**
	 * Reads event records per non-battery inverter. The request command word depends on whether
	 * the access level is User.
	 */
	@Override
	protected void fetchYearly(final GregorianCalendar startDate, final GregorianCalendar endDate) {

		// define and get valid time interval
		final Date startTime = startDate.getTime();
		final Date endTime = endDate.getTime();

		device.getLog().debug(String.format("startTime = %s, endTime = %s", startTime, endTime));

		// Localization is prepared once for the configured language, before any inverter is
		// visited.
		Localization.prepare(device.getConfig().getLanguage());

		// Get event records from all the inverters in the network
		device.forEachInverter(new com.workplacesystems.utilsj.collections.IterativeCallback<InverterData, Void>() {
			@Override
			protected void visit(final InverterData b) {
				// Battery inverters are skipped without a request; an empty range sets the flag
				// without a request.
				if (b.getDeviceClass() == InverterData.DeviceClass.BatteryInverter) return;
				Date d = startTime;
				if (endTime.getTime() < d.getTime()) {
					b.addFlag( InverterData.DataFlag.EventMonthData );
					return;
				}
				do {
					packetId++;
					beginPacket(1, b.getHeader());
					writeCommandHeader((byte) 0x09, (byte) 0xE0, (short) 0x0000, b.getDeviceStatusCode(), b.getSerialNumber());
					writeLong(device.getConfig().getAccessLevel() == ConnectionConfig.AccessLevel.User ? 0x70100200l : 0x70120200L);
					writeLong(startTime.getTime() / 1000l);
					writeLong(endTime.getTime() / 1000l);
					writeTrailer();
					writeLength();
				} while (!isPlainPair(device.getByte(device.getPosition() - 3), device.getByte(device.getPosition() - 2)));
				device.send();

				// recordsFound turns true once a record of type 1 is stored. The loop reads again
				// while more packets are announced, or while no matching reply has been parsed and
				// no type-1 record has been seen. After a matched reply that reports no further
				// packets, it stops.
				boolean recordsFound = false;
				boolean blocks=false;
				short morePackets;
				do {
					// A bad checksum ends this inverter's event read, unless strict checking makes
					// verifyChecksum fail.
					final ByteBuffer response = receive(b.getHeader(), (short) 0x01);
					if (!verifyChecksum(response, false)) return;
					morePackets = response.getShort(25);
					if (!blocks && packetId != (response.getShort(27) & 0x7FFF)) {
						device.getLog().error(String.format("Packet id mismatch. Expected %d, received %d\n", packetId, response.get(27)));
						blocks = false;
						morePackets = 0;
					} else {
						b.addFlag( InverterData.DataFlag.EventMonthData );
						// Event records are 48 bytes (4 × 12) and are parsed by EventRecord from
						// each record start.
						for (int p = 41; p < (response.position() - 3); p += (4 * 12)) {
							final InverterSession.EventRecord er = new EventRecord(response, p);
							// Records with a time of 0 or earlier are dropped; every other record
							// is added to the inverter's events.
							if (er.timestamp.getTime() > 0) {
								b.addEvent( er );
								if (er.type == 1) recordsFound = true;
							}
						}
						blocks = true;
					}
				} while (morePackets > 0 || !blocks && !recordsFound);
			}
		});
	}

	/**
	 * Starts a new frame in the connection's 520-byte buffer: 0x7E, three placeholder bytes that
	 * writeLength fills later, this side's address, the recipient, and the two-byte type, low byte
	 * first. These bytes are put directly, so they are neither escaped nor included in the
	 * checksum. It also resets crc.
	 */
	private void beginPacket(final int hdr, final byte[] rcpt ) {
		crc = (short) ((int)0xFFFF);
		device.reset( 520 );
		device.setOrder(ByteOrder.LITTLE_ENDIAN);
		device.put( (byte) 0x7E );
		device.put( (byte) 0 ); // Length lo
		device.put( (byte) 0 ); // Length hi
		device.put( (byte) 0 ); // Header checksum
		device.putBytes( ownAddress );
		// localAddress is refreshed for every frame, so replies are always checked against the
		// address used in the latest request.
		localAddress = ownAddress;
		device.putBytes( rcpt );
		device.put( (byte) ( hdr & 0xFF ));
		device.put( (byte) ( hdr >> 8 ));
	}

	/**
	 * Each byte given here is added to the checksum before escaping. Then 0x11, 0x12, 0x13, 0x7D
	 * and 0x7E are sent as 0x7D followed by the byte XOR 0x20, so 0x7E becomes 7D 5E and 0x7D
	 * becomes 7D 5D; other bytes are sent unchanged. receive() reverses this by dropping each 0x7D
	 * and XOR-ing the next byte with 0x20.
	 */
	@Override
	void writeByte(final byte b) {
		crc = Crc16.update(crc, b);
		switch(b){
			case (byte) 0x11:
			case (byte) 0x12:
			case (byte) 0x13:
			case (byte) 0x7D:
			case (byte) 0x7E:
				device.put((byte) 0x7D);
				device.put((byte) (b ^ 0x20));
				break;
			default:
				device.put(b);
				break;
		}
	}

	/**
	 * Opens the inner command frame with a raw 0x7E, which stays outside the checksum. It then
	 * writes, through the escaping writers: the marker word that receive() looks for, the two
	 * control bytes, the destination id and serial, the command code, the short 0x7D, this side's
	 * serial, the command code again, two zero shorts, and packetId with bit 15 set. Counting
	 * unescaped bytes from that 0x7E, the packet id lands at offset 27.
	 */
	private void writeCommandHeader(final byte p2, final byte p1, final short commandCode, final short destinationId, final long destinationSerial) {
		device.put((byte) 0x7E);
		writeLong( 0x656003FFl );
		writeByte( p2 );
		writeByte( p1 );
		writeShort( destinationId );
		writeLong( destinationSerial );
		writeShort( commandCode );
		writeShort((short)0x7D);
		writeLong( serialNumber );
		writeShort( commandCode );
		writeShort((short)0);
		writeShort((short)0);
		writeShort( (short)(0x8000 | packetId) );
	}

	/**
	 * Finishes the checksum by inverting it and writes it low byte first, followed by the closing
	 * 0x7E, all without escaping. This is why the callers' isPlainPair loops reject frames whose
	 * checksum bytes equal 0x7E or 0x7D.
	 */
	private void writeTrailer() {
		crc = (short)( crc ^ 0xFFFF );
		device.put(( byte) ( crc & 0xFF ));
		device.put( (byte) ( (crc >> 8) & 0xFF ));
		device.put( (byte) 0x7E );
	}

	/**
	 * Must run after every byte is in place. It stores the current position as the little-endian
	 * frame length in bytes 1 and 2, and the XOR of bytes 0 to 2 in byte 3. Example: a 58-byte
	 * frame gives 3A 00, and 7E ^ 3A ^ 00 = 44.
	 */
	private void writeLength(){
		device.setByte(1, (byte) (device.getPosition() & (int)0xFF));
		device.setByte(2, (byte) ((device.getPosition() >> 8) & (int)0xFF));
		device.setByte(3, (byte) (device.getByte(0) ^ device.getByte(1) ^ device.getByte(2)));
	}

	/**
	 * Recomputes the checksum over the unescaped reply, passing offset 1 and a count of position −
	 * 4. That spans from just after the leading 0x7E up to the checksum bytes at position − 3 and
	 * − 2. The result is compared with the little-endian short stored there.
	 */
	private boolean verifyChecksum(final ByteBuffer packet,final boolean severe){
		boolean b = true;
		crc = Crc16.compute(packet.array(),1,packet.position() - 4);
		if(packet.getShort(packet.position()-3) != crc){
			final String message = String.format( "Invalid checksum 0x%04X - Found 0x%02X%02X" , crc, packet.get( packet.position() - 2), packet.get( packet.position() - 3 ));
			// On a mismatch, device.fail is called when the check is severe or strict checking is
			// configured; otherwise only a warning is logged. In both cases checksumError is
			// raised, false is returned, and the computed value is left in crc.
			if(severe || device.getConfig().isStrictChecksum()){
				device.fail( message , packet);
			} else {
				device.getLog().warn(message);
			}
			device.checksumError = true;
			b = false;
		}
		return b;
	}

	/**
	 * Default form: cleanup on and a 10-second header timeout.
	 */
	private ByteBuffer receive(final byte[] expectedSender,final short expectedCommand){
		return receive(expectedSender, expectedCommand, true, 10000l, TimeUnit.MILLISECONDS);
	}

	/**
	 * Same 10-second timeout. With cleanup off, read failures return null instead of going to the
	 * connection's failure handlers.
	 */
	private ByteBuffer receive(final byte[] expectedSender,final short expectedCommand,final boolean cleanup){
		return receive(expectedSender, expectedCommand, cleanup, 10000l, TimeUnit.MILLISECONDS);
	}

	/**
	 * Reads frames until one has the expected command and passes both address checks, or takes the
	 * first frame when the expected command is 255. Every frame read, kept or not, is appended to
	 * device.received, which is cleared at the start of each call.
	 */
	private ByteBuffer receive(final byte[] expectedSender, final short expectedCommand, final boolean cleanup, final long timeout, final TimeUnit timeUnit){
		device.getLog().debug( String.format( "Receive cmd %d" , expectedCommand ));
		final ByteBuffer buffer = ByteBuffer.allocate( 520 );
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		device.received = null;

		boolean hasEscaped = false;
		short packetCommand;
		boolean discardPacket;
		// The loop repeats while the command differs or the frame was discarded, unless 255 was
		// requested, in which case exactly one frame is read.
		do {
			int size;
			final byte[] header = new byte[18];
			// Each read runs on the shared reader pool so the wait can be bounded. The 18-byte
			// header read uses the caller's timeout, and future.get passes any exception, a
			// timeout included, to the catch.
			Future<Integer> future = reader.submit(new Callable() {
				@Override
				public Object call() throws Exception {
					return readHeader();
				}

				public Integer readHeader() throws Exception {
					return device.readHeader(header);
				}
			});
			try {
				size = future.get(timeout, timeUnit);
			} catch (Exception ex) {
				// With cleanup on, failOnException is called and size is set to 0 before the
				// header is parsed; with cleanup off the call returns null.
				if(cleanup) device.failOnException("Exception while reading header", buffer, ex);
				else return null;
				size = 0;
			}
			final PacketHeader ph = new PacketHeader(header);
			packetCommand = ph.getCommand();
			device.getLog().debug( "Content length is " + (int) ph.getLength() + " bytes." );
			// A length below 18 means no valid frame. The call returns null, after calling
			// device.fail when cleanup is on.
			if(ph.getLength() < header.length) {
				if(cleanup) device.fail( String.format( "Invalid packet length (%d)" , (int) ph.getLength() ) , null );
				return null;
			}

			// lastResponse is sized from the header length and receives the header first; the body
			// is then read into it starting at offset 18.
			lastResponse = new byte[ph.getLength()];
			System.arraycopy(header, 0, lastResponse, 0, header.length);

			if(ph.getLength() > header.length) {
				device.getLog().debug( "Reading packet" );
				future = reader.submit(new Callable() {
					@Override
					public Object call() throws Exception {
						return readPacket();
					}

					public Integer readPacket() throws Exception {
						return device.read(lastResponse, header.length, ph.getLength() - header.length);
					}
				});
				try {
					// The body read always uses a fixed 10-second limit, whatever timeout the
					// caller gave for the header.
					size = future.get(10000l, TimeUnit.MILLISECONDS);
				} catch (Exception ex) {
					if(cleanup) device.failOnException("Exception while reading packet",buffer,ex);
					else return null;
				}
				// read returns the body byte count; adding the header length gives the frame size
				// used when appending to device.received.
				size += header.length;
			}

			// device.received grows by copying: a new buffer sized to the old capacity plus this
			// frame receives the old bytes, then the new frame.
			if (device.received == null){
				device.received = ByteBuffer.allocate( size );
			} else {
				final ByteBuffer packetBuffer = ByteBuffer.allocate( device.received.capacity() + size );
				packetBuffer.put(device.received.array());
				device.received = packetBuffer;
			}
			device.received.put(lastResponse, 0, size);

			device.getLog().debug( "Read " + size + " bytes." );
			if(device.getLog().isDebugEnabled()) device.dump("received: ",lastResponse.length,lastResponse);

			// A frame from an unexpected sender, or addressed to anything other than localAddress,
			// is logged and discarded, and the loop goes on reading unless 255 was requested.
			if(!matchesSender(expectedSender, ph.getSourceAddress())){
				device.getLog().warn(String.format("Wrong sender: %02X:%02X:%02X:%02X:%02X:%02X", ph.getSourceAddress()[5], ph.getSourceAddress()[4], ph.getSourceAddress()[3], ph.getSourceAddress()[2], ph.getSourceAddress()[1], ph.getSourceAddress()[0]));
				discardPacket = true;
			} else if(!matchesReceiver(ph.getDestinationAddress(), localAddress)){
				device.getLog().warn(String.format("Wrong receiver: %02X:%02X:%02X:%02X:%02X:%02X", ph.getDestinationAddress()[5], ph.getDestinationAddress()[4], ph.getDestinationAddress()[3], ph.getDestinationAddress()[2], ph.getDestinationAddress()[1], ph.getDestinationAddress()[0]));
				discardPacket = true;
			} else {
				device.getLog().debug( String.format( "cmd=%d" , packetCommand ));
				// A frame whose byte 18 is 0x7E followed by the marker word written by
				// writeCommandHeader carries an escaped command frame. Once seen, hasEscaped stays
				// true for the rest of this call.
				if( !hasEscaped && lastResponse.length > 22 && lastResponse[18] == (byte) 0x7E && readLong( lastResponse , 19 ) == 0x656003FFL){
					hasEscaped = true;
				}
				if(hasEscaped){
					boolean escapedByte = false;
					// Unescaping copies the body, from offset 18 on, into buffer: each 0x7D is
					// dropped and the byte after it is XOR-ed with 0x20, so 7D 5E becomes 0x7E.
					// The result starts with the inner 0x7E, and callers read fields such as the
					// packet id at 27 relative to it.
					for(int c=header.length,b=header.length;c<ph.getLength();c++){
						if(!buffer.hasRemaining()) {
							if(cleanup) device.fail( String.format( "Packet buffer overflow (%d)" , buffer.position() ) , null );
							else return null;
						}
						final byte readByte = lastResponse[b++];
						if( escapedByte ){
							buffer.put(( byte ) ( readByte ^ 0x20 ));
							escapedByte = false;
						} else if( readByte == (byte) 0x7D ){
							escapedByte = true;
						} else {
							buffer.put( readByte );
						}
					}
				} else {
					((Buffer) buffer).clear();
					// Frames without an inner command frame are copied whole, header included, so
					// callers index them from the frame start, as discoverDevices does with byte
					// 22. A frame longer than the 520-byte buffer returns null.
					if(lastResponse.length > buffer.capacity()) {
						if(cleanup) device.fail( String.format( "Packet buffer overflow (%d)" , lastResponse.length ) , null );
						return null;
					}
					buffer.put(lastResponse);
				}
				discardPacket = false;
			}
		} while((packetCommand != expectedCommand || discardPacket) && expectedCommand != (short) 255);
		// The accepted frame is dumped between separator lines, which start with the platform line
		// separator.
		device.dumpFramed(lineSeparator + "Response-------------------------------", buffer.position(), buffer.array(), "---------------------------------------");
		return buffer;
	}

	/**
	 * A requested sender of six 0xFF bytes accepts any address; otherwise all six bytes must
	 * match.
	 */
	private boolean matchesSender(final byte[] requestedSender, final byte[] returnedAddress){
		boolean broadcast = true;
		for(int i=0; i<6; i++){
			if(requestedSender[i] != (byte)0xFF) broadcast = false;
		}
		if(!broadcast) {
			for (int i = 0; i < 6; i++) {
				if(requestedSender[i] != returnedAddress[i]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Byte-by-byte equality over six bytes. At its only call, the second argument is localAddress.
	 */
	private boolean matchesReceiver(final byte[] returnedAddress, final byte[] broadcastAddress){
		for(int i=0; i<6; i++){
			if(returnedAddress[i] != broadcastAddress[i]){
				return false;
			}
		}
		return true;
	}

	/**
	 * True when neither byte is 0x7E or 0x7D. Callers pass the two raw checksum bytes that
	 * writeTrailer has just written.
	 */
	private boolean isPlainPair(final byte a, final byte b){
		return a != 0x7E && b != 0x7E && a != 0x7D && b != 0x7D;
	}

	/**
	 * Fields of the 18-byte outer header: the length at offset 1, the sender address at 4 to 9,
	 * the destination at 10 to 15 and the command at 16. The shorts are read with readShort.
	 */
	private class PacketHeader
	{
		private final byte[] sourceAddress;
		private final byte[] destinationAddress;
		private final short length;
		private final short command;

		private PacketHeader(final byte[] header){
			sourceAddress = Arrays.copyOfRange(header, 4, 10);
			destinationAddress = Arrays.copyOfRange(header, 10, 16);
			length = readShort(header,1);
			command = readShort(header,16);
		}

		private byte[] getSourceAddress() {
			return sourceAddress;
		}

		private byte[] getDestinationAddress() {
			return destinationAddress;
		}

		private short getLength() {
			return length;
		}

		private short getCommand() {
			return command;
		}
	}

	/**
	 * One 48-byte event record read from the given position: the time in seconds at 0, shorts at
	 * 4, 6, 12 and 14, and 32-bit ints at 8 and from 16 to 44 in steps of 4. Values are read in
	 * the buffer's byte order, which receive() sets to little-endian. Only fetchYearly creates
	 * these records.
	 */
	class EventRecord {
		final Date timestamp;
		final short type;
		final short status;
		final int value;
		final short minValue;
		final short maxValue;
		final int avgValue;
		final int peakValue;
		final int sumValue;
		final int countValue;
		final int runtimeValue;
		final int energyValue;
		final int lowValue;
		final int highValue;

		private EventRecord(final ByteBuffer buffer, final int position){
			// Seconds are multiplied by a long 1000 so the product cannot overflow an int. A time
			// of 0 or earlier makes fetchYearly drop the record.
			timestamp = new Date(buffer.getInt(position) * 1000l);
			type = buffer.getShort(position+4);
			status = buffer.getShort(position+6);
			value  = buffer.getInt(position+8);
			minValue = buffer.getShort(position+12);
			maxValue = buffer.getShort(position+14);
			avgValue = buffer.getInt(position+16);
			peakValue = buffer.getInt(position+20);
			sumValue = buffer.getInt(position+24);
			countValue = buffer.getInt(position+28);
			runtimeValue = buffer.getInt(position+32);
			energyValue = buffer.getInt(position+36);
			lowValue = buffer.getInt(position+40);
			highValue = buffer.getInt(position+44);
		}
	}
}
