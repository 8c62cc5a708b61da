/*
 * Builds EWSConnector objects. Each create method first makes an ExchangeClientConfig, using
 * configDirectory when one was given and the no-argument constructor otherwise, then calls its
 * verifyLicense with "ewsj" before constructing the connector. A keystore path set through
 * setPrivkeystoreFullPath beforehand is passed on only by the six-argument create method.
 */
package jec;

import jec.utils.ExchangeClientConfig;

public class EWSConnectorFactory
{
  private String configDirectory = null;
  private String privkeystoreFullPath = null;

  public String getPrivkeystoreFullPath() {
	return privkeystoreFullPath;
  }

  public void setPrivkeystoreFullPath(String privkeystoreFullPath) {
	this.privkeystoreFullPath = privkeystoreFullPath;
  }

  public EWSConnectorFactory()
  {
  }

  public EWSConnectorFactory(String configDirectory)
  {
    this.configDirectory = configDirectory;
  }

  public EWSConnector createEWSConnector(  String ewsURL, String exchAccount, String password, String domain, boolean isSSL, String folder)
  {
    ExchangeClientConfig conf = null;
    
    if (configDirectory == null) conf = new ExchangeClientConfig();
    else conf = new ExchangeClientConfig(configDirectory);
    conf.verifyLicense("ewsj");
    EWSConnector c = null;
    // With a keystore path the eight-argument constructor is used; both branches pass false as the
    // recreated-connection flag.
    if(privkeystoreFullPath != null) {
        c = new EWSConnector(ewsURL, exchAccount, password, domain,  isSSL,folder, false, privkeystoreFullPath);
    } else {
    	c = new EWSConnector(ewsURL, exchAccount, password, domain,  isSSL,folder, false);
    }
    return (c);
  }

  /**
   * This overload ignores privkeystoreFullPath and forwards the caller's isRecreatedConnection
   * instead of false.
   */
  public EWSConnector createEWSConnector(String ewsURL, String exchAccount, String password, String domain, boolean isSSL,String folder, boolean isRecreatedConnection)
  {
    ExchangeClientConfig conf = null;
    if (configDirectory == null) conf = new ExchangeClientConfig();
    else conf = new ExchangeClientConfig(configDirectory);
    conf.verifyLicense("ewsj");

    EWSConnector c = new EWSConnector(ewsURL, exchAccount, password, domain,  isSSL,folder,  isRecreatedConnection);
    return (c);
  }

}
