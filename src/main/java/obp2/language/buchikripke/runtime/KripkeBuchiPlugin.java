/*
 * Registers the ".kripkebuchi" language and builds product modules that pair a Kripke model with a
 * Büchi automaton for the properties to verify. From a description file, getRuntime reads JSON,
 * resolves the model path, turns the listed LTL properties into one Büchi declaration and uses the
 * semantics the description names. The static supplier methods defer construction until get() and
 * use the state-event semantics in each case. The last two helpers reach into a product module's
 * Büchi automaton to test whether a configuration lies in its accept-all set.
 */
package obp2.language.buchikripke.runtime;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import obp2.core.IConfiguration;
import obp2.core.IFiredTransition;
import obp2.core.registry.LanguageModuleRegistry;
import obp2.language.buchi.runtime.BuchiConfiguration;
import obp2.language.buchi.runtime.BuchiPlugin;
import obp2.language.buchi.runtime.BuchiRuntime;
import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.ILanguagePlugin;

import plug.utils.Pair;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;
import properties.BuchiAutomata.analysis.AcceptAllExtractor;
import properties.LTL.transformations.LTL2Buchi;

public class KripkeBuchiPlugin implements ILanguagePlugin<URI, KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>, Void> {

	@Override
	public String[] getExtensions() {
		return new String[] { ".kripkebuchi" };
	}

	@Override
	public String getName() {
		return "Kripke-Buchi";
	}

	@Override
	public boolean isOmegaRegular() {
		return true;
	}

	@Override
	public Function<URI,ILanguageModule<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>, Void>> languageModuleFunction() {
		return this::getRuntime;
	}

	public ILanguageModule<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>, Void> getRuntime(URI modelURI) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			KripkeBuchiDescription description = mapper.readValue(modelURI.toURL(), KripkeBuchiDescription.class);



			Path modelPath = Paths.get(description.getModelPath());
			// A relative model path is resolved against the directory holding the description, so
			// Paths.get(modelURI) needs a URI that maps to an installed file system, such as a
			// file URI.
			Path resolvedModelPath = (modelPath.isAbsolute()) ? modelPath : Paths.get(modelURI).getParent().resolve(modelPath);




			// Each property becomes one "name = expression" line; properties p = "[] a" and q =
			// "<> b" yield two lines, in the order the description map iterates.
			StringBuilder ltl = new StringBuilder();
			description.getProperties().forEach((name,expression)->{
				ltl.append(name);
				ltl.append(" = ");
				ltl.append(expression);
				ltl.append("\n");
			});

			// LTL2Buchi reports on standard output through the given PrintWriter.
			final BuchiDeclaration buchiAutomaton = new LTL2Buchi(new PrintWriter(System.out)).getBuchiDeclaration(ltl.toString());

			// The Kripke module comes from the registry supplier chosen for the resolved model
			// path.
			ILanguageModule kripke = LanguageModuleRegistry.getLanguageModuleSupplier(resolvedModelPath).get();

			ILanguageModule buchi = BuchiPlugin.getLanguageModule(buchiAutomaton);


			return new KripkeBuchiLanguageModule(kripke, buchi, description.getSemantics());



		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a supplier, so each get() builds a new product from the properties file and the
	 * property name.
	 */
	public static Supplier<ILanguageModule> getModelSupplier(String propertyToVerify, Path propertiesPath, Path modelPath) {
		return () -> getRuntime(propertyToVerify, propertiesPath, modelPath);
	}

	private static ILanguageModule<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>, GuardedTransition>, Void> getRuntime(String propertyToVerify, Path propertiesPath, Path modelPath) {

		try {
			ILanguageModule buchi = BuchiPlugin.getLanguageModule(propertiesPath, propertyToVerify);

			ILanguageModule kripke = LanguageModuleRegistry.getLanguageModule(modelPath);

			return new KripkeBuchiLanguageModule(kripke, buchi, KripkeBuchiLanguageModule.Semantics.SE_KRIPKE_TBA);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * As above, but the Kripke module is taken from modelSupplier each time get() runs.
	 */
	public static Supplier<ILanguageModule> getModelSupplier(String propertyToVerify, Path propertiesPath, Supplier<ILanguageModule> modelSupplier) {
		return () -> getRuntime(propertyToVerify, propertiesPath, modelSupplier);
	}

	private static ILanguageModule<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>, GuardedTransition>, Void> getRuntime(String propertyToVerify, Path propertiesPath, Supplier<ILanguageModule> modelSupplier) {

		try {
			ILanguageModule buchi = BuchiPlugin.getLanguageModule(propertiesPath, propertyToVerify);
			ILanguageModule kripke = modelSupplier.get();

			return new KripkeBuchiLanguageModule(kripke, buchi, KripkeBuchiLanguageModule.Semantics.SE_KRIPKE_TBA);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * As above, but the properties come as text instead of a file path.
	 */
	public static Supplier<ILanguageModule> getModelSupplier(String propertyToVerify, String propertiesString, Supplier<ILanguageModule> modelSupplier) {
		return () -> getRuntime(propertyToVerify, propertiesString, modelSupplier);
	}

	private static ILanguageModule<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>, GuardedTransition>, Void> getRuntime(String propertyToVerify, String propertiesString, Supplier<ILanguageModule> modelSupplier) {

		try {
			ILanguageModule buchi = BuchiPlugin.getLanguageModule(propertiesString, propertyToVerify);
			ILanguageModule kripke = modelSupplier.get();

			return new KripkeBuchiLanguageModule(kripke, buchi, KripkeBuchiLanguageModule.Semantics.SE_KRIPKE_TBA);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Maps each property name in the properties file to a supplier of its product module, and the
	 * LinkedHashMap keeps the iteration order of the Büchi supplier map. Each get() calls the
	 * shared Kripke supplier and that property's Büchi supplier again. Failures inside a supplier
	 * surface as a RuntimeException when get() runs.
	 */
	public static Map<String, Supplier<ILanguageModule>> getLanguageModuleSupplierMap(Path modelPath, Path propertiesPath) {

		try {
			Supplier<ILanguageModule> kripkeSupplier = LanguageModuleRegistry.getLanguageModuleSupplier(modelPath);
			final Map<String, Supplier<ILanguageModule>> buchiModuleSupplierMap = BuchiPlugin.getLanguageModuleSupplierMap(propertiesPath);
			Map<String, Supplier<ILanguageModule>> moduleSupplierMap = new LinkedHashMap<>();
			for (Map.Entry<String, Supplier<ILanguageModule>> entry : buchiModuleSupplierMap.entrySet()) {
				moduleSupplierMap.put(entry.getKey(), () -> {
					try {
						return new KripkeBuchiLanguageModule(kripkeSupplier.get(), entry.getValue().get(), KripkeBuchiLanguageModule.Semantics.SE_KRIPKE_TBA);
					}catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
			}
			return moduleSupplierMap;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Requires the Büchi module's transition relation to be a BuchiRuntime, whose automaton
	 * declaration is returned as is.
	 */
	public static BuchiDeclaration getBuchiDeclaration(KripkeBuchiLanguageModule module) {
		return ((BuchiRuntime)module.buchi.getTransitionRelation()).buchiAutomaton;
	}

	/**
	 * ioAcceptAllSet serves as a cache owned by the caller: it is filled from the automaton only
	 * while empty and then reused, so one set must not be shared between modules with different
	 * automata. If extraction yields nothing, it runs again on the next call. The lookup uses the
	 * inner state of the Büchi part, which must be a BuchiConfiguration.
	 */
	public static boolean isInAcceptAll(final Object inConfiguration, final Object inModule, final Set<Object> ioAcceptAllSet) {
		final KripkeBuchiConfiguration iConfiguration = (KripkeBuchiConfiguration) inConfiguration;
		final KripkeBuchiLanguageModule iModule = (KripkeBuchiLanguageModule) inModule;
		if(ioAcceptAllSet.isEmpty()) {
			ioAcceptAllSet.addAll(AcceptAllExtractor.acceptAllSet(KripkeBuchiPlugin.getBuchiDeclaration(iModule)));
		}
		return ioAcceptAllSet.contains(((BuchiConfiguration) iConfiguration.buchiState).buchiState);
	}

}
