/*
 * Parses a single-quoted deployment description into a DeploymentModel with Jackson, then checks
 * the repository type, the type each package and service resolves to, a configuration value and
 * the lookup of service references. It then writes the model back as JSON and checks which
 * properties the output holds and which it leaves out.
 */
package com.syvevio.packager.api.model.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvevio.packager.api.PackageType;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.ServiceType;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class DeploymentModelTest {

    private static final String JSON = "{'name':'demo','repository':{'type':'maven'},'systems':["
            + "{'packages':[{'name':'db','configuration':{'port':1527}},{'name':'web','configurations':[{'port':1},{'port':2}]},"
            + "{'name':'web','type':'simple'},{'name':'cache'}],'services':[{'name':'log','type':'factory'}]},"
            + "{'services':[{'name':'mq','configuration':{}}]}]}";

    @Test
    public void readsADeploymentDescriptionAndWritesItBack() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        DeploymentModel model = mapper.readValue(JSON.replace('\'', '"'), DeploymentModel.class);
        assertEquals(RepositoryType.maven, model.getRepository().getType());
        SystemModel first = model.getSystems().get(0);

        Map<String, Object> types = new HashMap<>();
        // Map.put keeps only the last entry per name, so the expected web to simple holds only if
        // the unique list yields the typed web entry, either alone or after the other one.
        for (ServiceOrPackageModel model1 : first.getUniquePackagesAndServices()) {
            types.put(model1.getName(), model1 instanceof PackageModel ? ((PackageModel) model1).getTypeWithDefault() : ((ServiceModel) model1).getTypeWithDefault());
        }
        Map<String, Object> expected = new HashMap<>();
        expected.put("db", PackageType.singleton);
        expected.put("web", PackageType.simple);
        expected.put("cache", PackageType.simple);
        expected.put("log", ServiceType.factory);
        assertEquals(expected, types);
        // Untyped entries are expected to default by their configuration: a configurations list
        // gives factory, a single configuration gives singleton (db, mq), and neither gives simple
        // (cache).
        assertEquals(PackageType.factory, first.getPackages().get(1).getTypeWithDefault());
        assertEquals(1527, first.getPackages().get(0).getConfiguration().get("port"));
        assertEquals(ServiceType.singleton, model.getSystems().get(1).getServices().get(0).getTypeWithDefault());

        ServiceModel mq = model.getSystems().get(1).getServices().get(0);
        model.addServiceRef("mq", mq);
        assertSame(mq, model.getServiceRef("mq"));
        // A name never passed to addServiceRef is expected to raise PackagerException.
        try {
            model.getServiceRef("unknown");
            fail();
        } catch (PackagerException expected1) {
        }

        String written = mapper.writeValueAsString(model);
        assertFalse(written.contains("fabricName") || written.contains("adminNode") || written.contains("uniquePackages")
                || written.contains("packagesAndServices"));
        assertTrue(written.contains("\"configurations\":[{\"port\":1},{\"port\":2}]"));
    }
}
