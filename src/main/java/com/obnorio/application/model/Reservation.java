package com.obnorio.application.model;

/**
 * One on-duty pharmacy (or the service to call for it) as the on-duty search answers it; every
 * value is kept as the text the server sent.
 */
public class Reservation {
    public String name;
    public String nomPharmacie;
    public String distance;
    public String status;
    public String modeAppel;
    public String horaire;
    public String latitude;
    public String longitude;
    public String typeTiers;
    public String adresseTiers;

    public Reservation(String nomPharmacie, String villeEtDistance, String texteMessage, String modeAppel, String horaire,
                       String latitude, String longitude, String typeTiers, String adresseTiers) {
        this.name = nomPharmacie;
        this.nomPharmacie = nomPharmacie;
        this.distance = villeEtDistance;
        this.status = texteMessage;
        this.modeAppel = modeAppel;
        this.horaire = horaire;
        this.latitude = latitude;
        this.longitude = longitude;
        this.typeTiers = typeTiers;
        this.adresseTiers = adresseTiers;
    }
}
