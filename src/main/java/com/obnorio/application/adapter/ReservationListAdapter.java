package com.obnorio.application.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnorio.application.R;
import com.obnorio.application.model.Reservation;

/**
 * Adapter custom associé à la liste des réservations
 * 
 */
public class ReservationListAdapter extends ArrayAdapter<Reservation>{

	// Tableau de réservations.
	private Reservation[] reservations;
	
	// Contexte de l'applicatif
	private Context context;
    private int layoutResource;

	/**
	 * Constructeur
	 * 
	 * @param context
	 *            Contexte de l'applicatif
	 * @param layoutResource
	 *            Identifiant du layout d'un élément de la liste
	 * @param reservations
	 *            Tableau de réservations
	 */
	public ReservationListAdapter(Context context, int layoutResource, Reservation[] reservations) 
	{
		super(context, layoutResource, reservations);
        this.layoutResource = layoutResource;
		this.context = context;
		this.reservations = reservations;
	}

	public class ItemHolder{
		TextView nameView;
		TextView distanceView;
		TextView statusView;
        TextView horaireView;
	}

	/**
	 * Fonction permettant de retourner une vue pour un élément d'une liste
	 * 
	 * @param position
	 *            La position de l'élément
	 * @param convertView
	 *            La vue de l'élément
	 * @param parent
	 *            La vue parente
	 * 
	 * @return La vue
	 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false);
            holder = new ItemHolder();

            holder.nameView = convertView.findViewById(R.id.list_item_resogardes_name);
            holder.distanceView = convertView.findViewById(R.id.list_item_resogardes_distance);
            holder.statusView = convertView.findViewById(R.id.list_item_resogardes_status);
            holder.horaireView = convertView.findViewById(R.id.list_item_resogardes_horaire);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        Reservation current = reservations[position];

        holder.nameView.setText(current.name);
        if(holder.nameView.getText().length() == 0){
            holder.nameView.setVisibility(View.GONE);
        }else{
            holder.nameView.setVisibility(View.VISIBLE);
        }

        holder.distanceView.setText(current.distance);
        if(holder.distanceView.getText().length() == 0){
            holder.distanceView.setVisibility(View.GONE);
		}else{
			holder.distanceView.setVisibility(View.VISIBLE);
		}

        holder.statusView.setText(current.status);
        holder.horaireView.setText(current.horaire);
        return convertView;
    }
	
}
