/*
 * Declares a SOAP web service with RPC-style binding, exposing one operation that returns a String
 * and one void operation that may throw RemoteException.
 */
package webService;

import java.rmi.RemoteException;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface ConexaoWS {

    @WebMethod
    public String testeProgramaAdministrador();
    @WebMethod
    public void desconectAdaptador()throws RemoteException;

}
