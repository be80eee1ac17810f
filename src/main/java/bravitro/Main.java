package bravitro;

import javax.xml.ws.Endpoint;

/**
 * Publishes NewWebService1 at the address given as the first argument, or at
 * http://localhost:8080/NewWebService1, and serves until the process is stopped.
 */
public class Main
{

    public static void main(String[] args)
    {
        String address = args.length > 0 ? args[0] : "http://localhost:8080/NewWebService1";
        Endpoint.publish(address, new NewWebService1());
        System.out.println("Serving " + address + "?wsdl");
    }

}
