/*
 * Converts product configurations and product steps to bytes and back by handing each part to the
 * Kripke or Büchi marshaller and framing the pieces with Marshaller.writeBuffer. A configuration
 * is the Kripke bytes followed by the Büchi bytes. A step is the Kripke source, a stutter flag,
 * the Kripke action unless stuttering, the Kripke payload, one Kripke target and the Büchi
 * transition. Each deserialize method reads fields in the order its serialize method writes them,
 * so each pair must change together. On an IOException the stack trace is printed and the caller
 * gets null, or an empty array for a serialized step.
 */
package obp2.language.buchikripke.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import obp2.core.IConfiguration;
import obp2.core.IFiredTransition;
import obp2.core.defaults.FiredTransition;
import obp2.language.buchi.runtime.BuchiConfiguration;
import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.IMarshaller;
import obp2.runtime.core.defaults.DefaultLanguageService;

import plug.utils.Pair;
import plug.utils.marshaling.Marshaller;
import plug.utils.marshaling.Unmarshaller;

import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;

public class KripkeBuchiMarshaller extends DefaultLanguageService<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>, Void> implements IMarshaller<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>, Void> {
	public KripkeBuchiMarshaller(KripkeBuchiLanguageModule languageModule) {
		setModule(languageModule);
	}

	ILanguageModule getKripke() {
		return ((KripkeBuchiLanguageModule)getModule()).kripke;
	}

	ILanguageModule getBuchi() {
		return ((KripkeBuchiLanguageModule)getModule()).buchi;
	}

	@Override
	public byte[] serializeConfiguration(KripkeBuchiConfiguration configuration) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] kc  = getKripke().getMarshaller().serializeConfiguration(configuration.kripke);
			Marshaller.writeBuffer(kc, bos);
			byte[] bc  = getBuchi().getMarshaller().serializeConfiguration(configuration.buchiState);
			Marshaller.writeBuffer(bc, bos);
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}



	@Override
	public byte[] serializeFireable(Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition> fireable) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The Kripke step's source is written too, so deserializeFireable can rebuild the full
		// step without the product configuration.
		IFiredTransition kstep = fireable.a;
		IMarshaller kmarshaller = getKripke().getMarshaller();
		try {
			byte[] ksource = kmarshaller.serializeConfiguration(kstep.getSource());
			Marshaller.writeBuffer(ksource, bos);
			// The stutter action is one shared instance compared by identity; only a flag is
			// written, and reading the flag gives back that same instance, so identity checks
			// still hold after a round trip.
			if(kstep.getAction() == StutteringTransition.instance) {
				Marshaller.writeBoolean(true, bos);
			}else {
				Marshaller.writeBoolean(false, bos);
				byte[] kaction = kmarshaller.serializeFireable(kstep.getAction());
				Marshaller.writeBuffer(kaction, bos);
			}
			
			byte[] kpayload = kmarshaller.serializeOutput(kstep.getPayload());
			Marshaller.writeBuffer(kpayload, bos);
			
			
			// Only the first Kripke target is written, since product steps carry one target each.
			byte[] ktarget = kmarshaller.serializeConfiguration(kstep.getTargets().iterator().next());
			Marshaller.writeBuffer(ktarget, bos);

			byte[] baction = getBuchi().getMarshaller().serializeFireable(fireable.b);
			Marshaller.writeBuffer(baction, bos);
			
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new byte[0];
	}

	@Override
	public byte[] serializeOutput(Void output) {
		return new byte[0];
	}

	@Override
	public KripkeBuchiConfiguration deserializeConfiguration(byte[] buffer) {
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		try {
			byte[] kripkeC  = Unmarshaller.readBuffer(bis);
			IConfiguration kO = (IConfiguration) getKripke().getMarshaller().deserializeConfiguration(kripkeC);
			byte[] buchiC  = Unmarshaller.readBuffer(bis);
			// The cast requires the Büchi marshaller to return a BuchiConfiguration.
			BuchiConfiguration bO = (BuchiConfiguration) getBuchi().getMarshaller().deserializeConfiguration(buchiC);
			KripkeBuchiConfiguration kbc = new KripkeBuchiConfiguration();
			kbc.kripke = kO;
			kbc.buchiState = bO;
			return kbc;
		} catch (IOException ioe) {
			ioe.printStackTrace();		
		}
		return null;
	}

	@Override
	public Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition> deserializeFireable(byte[] buffer) {
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		IMarshaller kmarshaller = getKripke().getMarshaller();
		try {
			byte[] ksb = Unmarshaller.readBuffer(bis);
			IConfiguration ksource = (IConfiguration) kmarshaller.deserializeConfiguration(ksb);
			
			boolean isStuttering = Unmarshaller.readBoolean(bis);
			Object kaction = null;
			if(isStuttering) {
				kaction = StutteringTransition.instance;
			}else {
				byte[] kab = Unmarshaller.readBuffer(bis);
				kaction = kmarshaller.deserializeFireable(kab);
			}
			
			
			byte[] kpb = Unmarshaller.readBuffer(bis);
			Object kpayload = kmarshaller.deserializeOutput(kpb);
			
			byte[] ktb = Unmarshaller.readBuffer(bis);
			IConfiguration ktarget = (IConfiguration) kmarshaller.deserializeConfiguration(ktb);
			// The rebuilt Kripke step has the single target that was written.
			FiredTransition kstep = new FiredTransition(ksource, ktarget, kaction, kpayload);
			byte[] bab = Unmarshaller.readBuffer(bis);
			GuardedTransition baction = (GuardedTransition) getBuchi().getMarshaller().deserializeFireable(bab);
			return new Pair(kstep,baction);
		} catch (IOException ioe) {
			ioe.printStackTrace();		
		}
		return null;
	}

	@Override
	public Void deserializeOutput(byte[] buffer) {
		return null;
	}

}
